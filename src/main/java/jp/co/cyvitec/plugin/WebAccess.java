/*
 * Installs certificate pinning for HttpsURLConnection. Callers fill the static mParamMap with a
 * PinConfig per host, either in one call with addVerifySSL or with addVerifySSLKey_start,
 * addVerifySSLKey_add for each key, then addVerifySSLKey_fix. setupFix or setupFix_NoDefault then
 * builds a PinningTrustManager from a copy of the map, sets it as the default socket factory and
 * empties the map. During a handshake the manager picks a config by the server certificate's
 * common name, falling back to the "*" entry. It runs the system trust check unless pinned keys
 * allow skipping it, then compares the leaf public key with the pinned keys.
 */
package jp.co.cyvitec.plugin;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.cyvitec.plugin.util.Base64;
import jp.co.cyvitec.plugin.util.LogMng;

public class WebAccess {

	/**
	 * Config key used when no entry matches the server's common name.
	 */
	static final String defaultHostName = "*";
	
    /**
     * Keyed by the certificate common name, not by URL host; emptied after each setup.
     */
    static Map<String, PinConfig> mParamMap = new HashMap<String, PinConfig>();
	// addVerifySSLKey_add で受け取った公開鍵の一時格納用
	static ArrayList<byte[]> mSSLPublicKeyList = new ArrayList<byte[]>();

	public static void initialize() {
		mParamMap.clear();
	}
	
public static void addVerifySSL(String host, byte[] expectedServerCertificate, boolean skipSystemCheck) {

        if(expectedServerCertificate == null || expectedServerCertificate.length == 0) {
                // A null or empty certificate stores a config with no pins, so only the system
                // check applies to this host.
                mParamMap.put(host, new PinConfig(null, skipSystemCheck));
        } else {
                byte[][] key_list = {expectedServerCertificate};
                // Held as the single pinned key; checkServerTrusted compares it byte for byte with
                // the leaf key's getEncoded() form.
                mParamMap.put(host, new PinConfig(key_list, skipSystemCheck));
        }

	}

	public static void addVerifySSLKey_start() {
		// Must come before the add calls, or keys from an earlier sequence carry over into the
		// next fix.
		mSSLPublicKeyList.clear();
	}
	
	public static void addVerifySSLKey_add(byte[] expectedPublicKey) {
		mSSLPublicKeyList.add(expectedPublicKey);
	
	}
	
public static void addVerifySSLKey_fix(String host, boolean skipSystemCheck) {

		// The list is copied but not cleared, so a later fix without start reuses these keys; zero
		// keys give an empty array, which counts as no pinning.
		int key_cnt = mSSLPublicKeyList.size();
		byte[][] expected_key_list = new byte[key_cnt][];
		for(int cnt=0; cnt<key_cnt; cnt++) {
			expected_key_list[cnt] = mSSLPublicKeyList.get(cnt);
		}
		
		mParamMap.put(host, new PinConfig(expected_key_list, skipSystemCheck));
		
	}

	public static void setupFix() {
		_setupFix(true);
	}
	
	public static void setupFix_NoDefault() {
		_setupFix(false);
	}

	@SuppressLint("TrulyRandom")
	private static void _setupFix(boolean useDefault) {

		if(useDefault) {
			// Without a "*" entry, any host not configured fails the CN lookup; this default entry
			// lets such hosts pass on the system check alone.
			if(!mParamMap.containsKey(defaultHostName)) {
				mParamMap.put(defaultHostName, new PinConfig(null, false));
			}

		} else {
			// With no configs and no default, the existing socket factory is left as it is.
			if(mParamMap.size() == 0) {
				return;
			}
		}

		    TrustManager[] wrappedTrustManagers = {
		    		new PinningTrustManager(mParamMap),
		    };


	        try {
	                SSLContext sslContext = SSLContext.getInstance("TLS");
	                sslContext.init(null, wrappedTrustManagers, new SecureRandom());
	                // Affects HttpsURLConnection instances created after this call, process-wide.
	                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	        } catch(Exception e) {
	        		LogMng.logDebug(e.getMessage());
	        }
	        // The trust manager holds its own copy, so clearing affects only the next setup round;
	        // this also runs when setup failed.
	        mParamMap.clear();
	}
	
	//公開鍵を取得する
    protected static PublicKey getPublicKeyFromPEM(String pem) {
      // Get the public key from the PEM string
      InputStream stream = new ByteArrayInputStream(pem.getBytes());
      CertificateFactory certFactory;
      try {
        // Parses the string's bytes, in the platform default charset, as one X.509 certificate and
        // returns its key, or null when parsing fails.
        certFactory = CertificateFactory.getInstance("X.509");
        Certificate cert = certFactory.generateCertificate(stream);
        return cert.getPublicKey();
      } catch (CertificateException e) {
    	  	LogMng.logDebug(e.getMessage());
      }
      return null;
    }
	
	// -------------------------------------------------
	// PinningTrustManager
	// -------------------------------------------------

    static class PinConfig {
            /**
             * Null or empty means no pinning for this config.
             */
            public byte[][] publicKeys = null;
            /**
             * Takes effect only when publicKeys is non-empty.
             */
            public boolean skipSystemCheck = false;
            PinConfig(byte[][] publicKeys, boolean skipSystemCheck) {
                    this.publicKeys = publicKeys;
                    this.skipSystemCheck = skipSystemCheck;
            }
    }
	
    static class PinningTrustManager implements X509TrustManager {

        Map<String, PinConfig> hostConfigs = null;
        /**
         * Last chain accepted per common name; held per manager instance and never evicted.
         */
        Map<String, X509Certificate[]> verifiedCertCache = null;

        PinningTrustManager(Map<String, PinConfig> params) {
        		// Copies the map so later clearing of mParamMap does not change this manager.
        		hostConfigs = new HashMap<String, PinConfig>(params);
                verifiedCertCache = new HashMap<String, X509Certificate[]>();
        }

		@Override
		public void checkClientTrusted(X509Certificate[] cert, String arg1)	throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] cert, String authenticationType) throws CertificateException {

			if(cert == null) {
				LogMng.logDebug("X509Certificate array is null");
				throw new CertificateException("checkServerTrusted: X509Certificate array is null");
			}
			if(cert.length <= 0) {
				LogMng.logDebug("X509Certificate is empty");
				throw new CertificateException("checkServerTrusted: X509Certificate is empty");
			}
			
			try {
				// 公開鍵を取得
				PublicKey key = cert[0].getPublicKey();
				if(key == null) {
					LogMng.logDebug("Can not get PublicKey" + ": " + authenticationType);
					throw new CertificateException("Can not get PublicKey" + ": " + authenticationType);
				}
				//SubjectDN・コモンネームを取得
				String canonicalName = cert[0].getSubjectX500Principal().getName("CANONICAL");
				// The canonical form uses lower-case attribute names, so "cn=example.com,o=org"
				// splits into "" and "example.com,o=org", giving the CN "example.com"; a name
				// without "cn=" leaves one element and is rejected.
				String[] canonical_array = canonicalName.split("cn=");
				if(1 >= canonical_array.length) {
					throw new CertificateException("checkServerTrusted: Not found CN" + " " + canonicalName);
				}
				String commonName = canonical_array[1].split(",")[0];
				
				//一度確認とおっているものならキャッシュを見て終わり
				if(verifiedCertCache.containsKey(commonName) && Arrays.deepEquals(cert, verifiedCertCache.get(commonName)))
				{
					
					// Reached only when the whole chain equals the last chain accepted for this
					// CN, so every check below is skipped.
					LogMng.logDebug("Verify Cache OK" + " " + commonName);
					return;
				}

				PinConfig config = null;
				if(hostConfigs.containsKey(commonName)) {
					config = hostConfigs.get(commonName);
				} else if(hostConfigs.containsKey(defaultHostName)) {
					config = hostConfigs.get(defaultHostName);
				} else {
					throw new CertificateException("checkServerTrusted: Not found CN" + " " + commonName);
				}
				
				// Example: skip false runs the system check; skip true with no pins still runs it;
				// only skip true with at least one pin skips it.
				boolean hasPinnedKeys = (config.publicKeys != null && config.publicKeys.length != 0);

				// システムの TrustManager による検証
				if(!config.skipSystemCheck || !hasPinnedKeys) {
					try {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						// A null KeyStore makes the factory use the system default trust store.
						tmf.init((KeyStore)null);
						//KeyStoreはnullを入れるとシステム側が入れることと推測
						for(TrustManager tm : tmf.getTrustManagers()) {
							((X509TrustManager) tm).checkServerTrusted(cert, authenticationType);
						}
						//とくにエラーでなかったので OK
					}
					catch (Exception e) {
						LogMng.logDebug(e.getMessage());
						throw new CertificateException(e);
					}
				}

				///公開鍵チェック
				if(hasPinnedKeys) {
					boolean check_key = false;
				
					for(int cnt=0; cnt<config.publicKeys.length; cnt++) {
						// Compares the DER encoding of the leaf key with each pin; one match is
						// enough.
						if(Arrays.equals(key.getEncoded(), config.publicKeys[cnt])) {
							check_key = true;
							LogMng.logDebug("Verify Index: " + cnt);
							break;
						}
					}
					
					if(!check_key) {
						// On a mismatch, both the server key and every pin are logged in Base64
						// before rejection.
						LogMng.logDebug("Expected public key (Server)" + ": " + Base64.encode(key.getEncoded()));
						for(int cnt=0; cnt<config.publicKeys.length; cnt++) {
							LogMng.logDebug("Expected public key (" + cnt + "): " + Base64.encode(config.publicKeys[cnt]));
						}
						throw new CertificateException("checkServerTrusted: Expected public key");
					}
				} else {
					LogMng.logDebug("Skip verify PublicKey" + " " + commonName);
				}
				
				//確認できたのでキャッシュ
				verifiedCertCache.put(commonName, cert);

				LogMng.logDebug("Verify OK" + " " + commonName);
				
			} catch (CertificateException cfe) {
				// CertificateExceptions pass through unchanged; any other exception is wrapped
				// below, so callers only ever see CertificateException.
				throw cfe;
				
			} catch (Exception e) {
				LogMng.logDebug(e.getMessage());
				throw new CertificateException(e);
			} 
			
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Reports no accepted issuers.
			return new X509Certificate[0];
		}
    }
}
