/*
 * Callback interface that receives an asynchronous operation's result object.
 */
package com.cylevel.enhance.api;

public interface CompletionHandler {
    void handle(Object result);
}
