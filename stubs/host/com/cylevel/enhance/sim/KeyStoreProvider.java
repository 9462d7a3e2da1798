// Stand-in for Android's "AndroidKeyStore" provider (Robolectric has none): RSA key pairs made from a
// KeyPairGeneratorSpec and kept in memory by alias, read back as private key entries.
package com.cylevel.enhance.sim;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyStoreProvider extends Provider {
	private static final Map<String, KeyPair> keys = new ConcurrentHashMap<String, KeyPair>();

	public KeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "RSA key pairs kept by alias");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
	}

	/** Puts this sandbox's provider in place of any earlier one; does nothing when it is already there. */
	public static void install() {
		if (Security.getProvider("AndroidKeyStore") instanceof KeyStoreProvider) return;
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new KeyStoreProvider());
	}

	/** A self-signed certificate reduced to what the app reads: its public key. */
	static class KeyCertificate extends Certificate {
		private final PublicKey key;

		KeyCertificate(PublicKey key) {
			super("X.509");
			this.key = key;
		}

		@Override public PublicKey getPublicKey() { return key; }
		/**
		 * Returns only the public key's encoding, whereas a real X.509 certificate's getEncoded
		 * gives the whole DER-encoded certificate.
		 */
		@Override public byte[] getEncoded() { return key.getEncoded(); }
		/**
		 * Accepts any key without checking; a real certificate's verify throws when its signature
		 * does not check against the given key.
		 */
		@Override public void verify(PublicKey key) {}
		@Override public void verify(PublicKey key, String sigProvider) {}
		@Override public String toString() { return "KeyCertificate " + key; }
	}

	public static class Generator extends KeyPairGeneratorSpi {
		private String alias;

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("AndroidKeyStore needs a KeyPairGeneratorSpec");
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				// Always 2048 bits. The key size in the spec is ignored, while Android's provider
				// generates the size the spec asks for.
				generator.initialize(2048);
				KeyPair pair = generator.generateKeyPair();
				keys.put(alias, pair);
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class Store extends KeyStoreSpi {
		@Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter password) { return keys.containsKey(alias) ? new KeyStore.PrivateKeyEntry(keys.get(alias).getPrivate(), engineGetCertificateChain(alias)) : null; }
		@Override public Key engineGetKey(String alias, char[] password) { return keys.containsKey(alias) ? keys.get(alias).getPrivate() : null; }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return keys.containsKey(alias) ? new Certificate[] {engineGetCertificate(alias)} : null; }
		@Override public Certificate engineGetCertificate(String alias) { return keys.containsKey(alias) ? new KeyCertificate(keys.get(alias).getPublic()) : null; }
		/**
		 * Always null here, whereas Android's keystore reports when the entry was created.
		 */
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
		@Override public int engineSize() { return keys.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(java.io.OutputStream stream, char[] password) {}
		@Override public void engineLoad(java.io.InputStream stream, char[] password) {}
	}
}
