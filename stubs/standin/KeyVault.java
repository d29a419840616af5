/*
 * STAND-IN, not part of the SDK: the key material of the remote key service (AKS server) and of the HSM/Chips systems,
 * shared by the key-service stand-in (AksServerStandIn) and the native-library stand-in (NativeStandIn), so that what
 * one encrypts the other decrypts. Keys are made at first use by the alias rule; certificates of RSA/SM2 aliases are
 * issued by a stand-in root CA. All crypto is real, done with BouncyCastle.
 */
package standin;

import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.util.CryptUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

public final class KeyVault {

    public static final String BC = BouncyCastleProvider.PROVIDER_NAME;

    /** Versioned ciphertext: 'V' then the key alias, ASCII, zero-padded to 20 bytes, then the ciphertext. */
    public static final int VERSION_HEADER_LEN = 21;
    private static final byte VERSION_MAGIC = 'V';

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Set<String>> GRANTS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> SECRET_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<>();
    private static final Map<String, X509Certificate> CERTS = new ConcurrentHashMap<>();
    private static KeyPair rootPair;
    private static X509Certificate rootCert;

    static {
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private KeyVault() {
    }

    // ---- grants: which aliases an app may use ----

    public static void grant(String appId, String... aliases) {
        GRANTS.computeIfAbsent(appId, k -> Collections.synchronizedSet(new LinkedHashSet<>())).addAll(Arrays.asList(aliases));
    }

    public static List<String> aliases(String appId) {
        Set<String> set = GRANTS.get(appId);
        if (set == null) {
            return new ArrayList<>();
        }
        synchronized (set) {
            return new ArrayList<>(set);
        }
    }

    public static boolean isAsymmetric(AlgEnum alg) {
        return alg == AlgEnum.ALG_RSA1024 || alg == AlgEnum.ALG_RSA2048 || alg == AlgEnum.ALG_SM2;
    }

    /** The alias without its "-suffix". */
    public static String baseAlias(String alias) {
        return alias.split("-")[0];
    }

    // ---- key material ----

    /** Symmetric key of an alias, made at first use (3DES 24, AES 16/24/32, SM4 16 bytes). */
    public static byte[] secretKey(String alias) {
        return SECRET_KEYS.computeIfAbsent(baseAlias(alias), a -> {
            byte[] key = new byte[CryptUtil.getKeyLength(CryptUtil.getAlgByAliasName(a))];
            RANDOM.nextBytes(key);
            return key;
        });
    }

    /** RSA (11: 1024, 12: 2048) or SM2 (13) key pair of an alias, with its certificate, made at first use. */
    public static synchronized KeyPair keyPair(String alias) {
        String a = baseAlias(alias);
        KeyPair pair = KEY_PAIRS.get(a);
        if (pair == null) {
            AlgEnum alg = CryptUtil.getAlgByAliasName(a);
            pair = alg == AlgEnum.ALG_SM2 ? generateSm2() : generateRsa(alg == AlgEnum.ALG_RSA1024 ? 1024 : 2048);
            CERTS.put(a, issue("CN=" + a + ",O=AKS stand-in", pair.getPublic(), rootPair().getPrivate(), rootName(), false));
            KEY_PAIRS.put(a, pair);
        }
        return pair;
    }

    public static X509Certificate cert(String alias) {
        keyPair(alias);
        return CERTS.get(baseAlias(alias));
    }

    /** The value a key travels with (Key.getValue(), putKey): raw key, or PKCS#8 DER of the private key. */
    public static byte[] keyValue(String alias) {
        AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
        return isAsymmetric(alg) ? keyPair(alias).getPrivate().getEncoded() : secretKey(alias);
    }

    /** Parses a PKCS#8 private key (RSA or SM2/EC). */
    public static PrivateKey privateKey(byte[] pkcs8) {
        for (String algorithm : new String[] {"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm, BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (Exception ignored) {
                // try the next algorithm
            }
        }
        throw new IllegalArgumentException("not a PKCS#8 RSA or SM2 private key");
    }

    public static synchronized X509Certificate rootCert() {
        rootPair();
        return rootCert;
    }

    private static X500Name rootName() {
        return new X500Name("CN=AKS stand-in root CA,O=AKS stand-in");
    }

    private static synchronized KeyPair rootPair() {
        if (rootPair == null) {
            rootPair = generateRsa(2048);
            rootCert = issue(rootName().toString(), rootPair.getPublic(), rootPair.getPrivate(), rootName(), true);
        }
        return rootPair;
    }

    private static KeyPair generateRsa(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(bits, RANDOM);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair generateSm2() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate issue(String subject, PublicKey key, PrivateKey issuerKey, X500Name issuer, boolean ca) {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now).add(BigInteger.valueOf(RANDOM.nextInt(1 << 20))),
                    new Date(now - 3600_000L), new Date(now + 365L * 24 * 3600_000L), new X500Name(subject), key);
            if (ca) {
                builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true,
                        new org.bouncycastle.asn1.x509.BasicConstraints(true));
            }
            return new JcaX509CertificateConverter().setProvider(BC)
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(issuerKey)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- symmetric crypto, one format for both stand-ins ----

    /** Block cipher with the SDK's algorithm, mode and padding (no header). */
    public static byte[] crypt(boolean encrypt, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] key, byte[] iv, byte[] data)
            throws Exception {
        PaddingEnum pad = padding == PaddingEnum.PADDING_PKCS5 ? PaddingEnum.PADDING_PKCS7 : padding;
        Cipher cipher = Cipher.getInstance(CryptUtil.getAlgorithmString(alg, mode, pad), BC);
        SecretKeySpec spec = new SecretKeySpec(key, CryptUtil.getAlgorithmString(alg));
        int opMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (mode == ModeEnum.MODE_CBC) {
            cipher.init(opMode, spec, new IvParameterSpec(iv));
        } else {
            cipher.init(opMode, spec);
        }
        return cipher.doFinal(data);
    }

    /** Ciphertext with the key-version header naming the alias. */
    public static byte[] versioned(String alias, byte[] ciphertext) {
        byte[] out = new byte[VERSION_HEADER_LEN + ciphertext.length];
        out[0] = VERSION_MAGIC;
        byte[] name = alias.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, out, 1, Math.min(name.length, VERSION_HEADER_LEN - 1));
        System.arraycopy(ciphertext, 0, out, VERSION_HEADER_LEN, ciphertext.length);
        return out;
    }

    /** The alias named in a versioned ciphertext, or null when the data carries no such header. */
    public static String versionedAlias(byte[] data) {
        if (data == null || data.length <= VERSION_HEADER_LEN || data[0] != VERSION_MAGIC) {
            return null;
        }
        int end = 1;
        while (end < VERSION_HEADER_LEN && data[end] != 0) {
            end++;
        }
        String alias = new String(data, 1, end - 1, StandardCharsets.US_ASCII);
        return alias.split("_").length == 3 ? alias : null;
    }

    public static byte[] versionedBody(byte[] data) {
        return Arrays.copyOfRange(data, VERSION_HEADER_LEN, data.length);
    }

    // ---- asymmetric crypto: RSA PKCS#1 v1.5, SM2 as DER SEQUENCE{x, y, C3, C2} ----

    public static boolean isSm2(java.security.Key key) {
        return !"RSA".equals(key.getAlgorithm());
    }

    public static byte[] publicEncrypt(PublicKey key, byte[] data) throws Exception {
        if (!isSm2(key)) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        org.bouncycastle.crypto.engines.SM2Engine engine = new org.bouncycastle.crypto.engines.SM2Engine(
                org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C3C2);
        engine.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(
                org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil.generatePublicKeyParameter(key), RANDOM));
        byte[] raw = engine.processBlock(data, 0, data.length);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(raw, 1, 32)));
        v.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(raw, 33, 32)));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 65, 97)));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length)));
        return new DERSequence(v).getEncoded();
    }

    public static byte[] privateDecrypt(PrivateKey key, byte[] data) throws Exception {
        if (!isSm2(key)) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(data);
        byte[] c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        byte[] raw = new byte[1 + 64 + c3.length + c2.length];
        raw[0] = 0x04;
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()), 0, raw, 1, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()), 0, raw, 33, 32);
        System.arraycopy(c3, 0, raw, 65, c3.length);
        System.arraycopy(c2, 0, raw, 65 + c3.length, c2.length);
        org.bouncycastle.crypto.engines.SM2Engine engine = new org.bouncycastle.crypto.engines.SM2Engine(
                org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C3C2);
        engine.init(false, org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil.generatePrivateKeyParameter(key));
        return engine.processBlock(raw, 0, raw.length);
    }

    /** PKCS#1 signature: SHA256withRSA, or SM3withSM2. */
    public static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        java.security.Signature s = java.security.Signature.getInstance(isSm2(key) ? "SM3withSM2" : "SHA256withRSA", BC);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            java.security.Signature s = java.security.Signature.getInstance(isSm2(key) ? "SM3withSM2" : "SHA256withRSA", BC);
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    // ==== shared operations ====

    /**
     * Anti-cheat verdict on the SDK's device data, as both stand-ins give it. The data is a JSON object: "platform"
     * ("Android", "iOS", …; default "Android"), and one key per check whose value 1/true/"Y" means the check fired.
     * Result in the native library's form: [0] the number of fired checks (decimal), [1] the platform,
     * [2..] "check:Y" / "check:N". Null when the data is not a JSON object.
     */
    public static String[] antiCheat(String deviceData) {
        Map<?, ?> data;
        try {
            data = (Map<?, ?>) com.talrinor.key.server.util.JSON.parse(deviceData);
        } catch (RuntimeException e) {
            return null;
        }
        List<String> out = new ArrayList<>();
        out.add("0");
        out.add(data.get("platform") == null ? "Android" : String.valueOf(data.get("platform")));
        int fired = 0;
        for (Map.Entry<?, ?> e : data.entrySet()) {
            if (!"platform".equals(e.getKey())) {
                String v = String.valueOf(e.getValue());
                boolean yes = "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
                fired += yes ? 1 : 0;
                out.add(e.getKey() + (yes ? ":Y" : ":N"));
            }
        }
        out.set(0, String.valueOf(fired));
        return out.toArray(new String[0]);
    }


    /** GM/T 0010 "data" content type, SM4-CBC and SM2 encryption object identifiers. */
    private static final org.bouncycastle.asn1.ASN1ObjectIdentifier GM_DATA =
            new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    private static final org.bouncycastle.asn1.ASN1ObjectIdentifier SM4_CBC =
            new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.10197.1.104.2");
    private static final org.bouncycastle.asn1.ASN1ObjectIdentifier SM2_ENCRYPT =
            new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** Per-app key of the searchable index (indexing / createIndex), made at first use. */
    private static final Map<String, byte[]> INDEX_KEYS = new ConcurrentHashMap<>();

    /**
     * Digital envelope: CMS ContentInfo(EnvelopedData) DER, one KeyTransRecipientInfo for the certificate (RSA PKCS#1
     * v1.5, or SM2 as publicEncrypt), content AES-128-CBC, or SM4-CBC and the GM/T 0010 data type when gm.
     */
    public static byte[] envelope(X509Certificate recipient, byte[] data, boolean gm) throws Exception {
        byte[] cek = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(cek);
        RANDOM.nextBytes(iv);
        byte[] enc = crypt(true, gm ? AlgEnum.ALG_SM4 : AlgEnum.ALG_AES, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, cek, iv, data);
        PublicKey pub = recipient.getPublicKey();
        org.bouncycastle.asn1.x509.AlgorithmIdentifier keyAlg = isSm2(pub)
                ? new org.bouncycastle.asn1.x509.AlgorithmIdentifier(SM2_ENCRYPT)
                : new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                        org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption, org.bouncycastle.asn1.DERNull.INSTANCE);
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
                X500Name.getInstance(recipient.getIssuerX500Principal().getEncoded()), recipient.getSerialNumber());
        org.bouncycastle.asn1.cms.KeyTransRecipientInfo ktri = new org.bouncycastle.asn1.cms.KeyTransRecipientInfo(
                new org.bouncycastle.asn1.cms.RecipientIdentifier(ias), keyAlg, new DEROctetString(publicEncrypt(pub, cek)));
        org.bouncycastle.asn1.cms.EncryptedContentInfo eci = new org.bouncycastle.asn1.cms.EncryptedContentInfo(
                gm ? GM_DATA : org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data,
                new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                        gm ? SM4_CBC : org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes128_CBC, new DEROctetString(iv)),
                new DEROctetString(enc));
        org.bouncycastle.asn1.cms.EnvelopedData ed = new org.bouncycastle.asn1.cms.EnvelopedData(null,
                new org.bouncycastle.asn1.DERSet(new org.bouncycastle.asn1.cms.RecipientInfo(ktri)), eci,
                (org.bouncycastle.asn1.ASN1Set) null);
        return new org.bouncycastle.asn1.cms.ContentInfo(org.bouncycastle.asn1.cms.CMSObjectIdentifiers.envelopedData, ed)
                .getEncoded("DER");
    }

    /**
     * Envelope with separate symmetric data: data encrypted with a fresh key of alg (mode, padding, iv as given), the
     * key put in an envelope (standard form) for the certificate. Returns {Base64 envelope, Base64 encrypted data}.
     */
    public static String[] evpWithSymm(X509Certificate recipient, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv,
            byte[] data) throws Exception {
        byte[] key = new byte[CryptUtil.getKeyLength(alg)];
        RANDOM.nextBytes(key);
        byte[] enc = crypt(true, alg, mode, padding, key, iv, data);
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        return new String[] {b64.encodeToString(envelope(recipient, key, false)), b64.encodeToString(enc)};
    }

    /**
     * FF1 format-preserving encryption (NIST SP 800-38G) with the given AES or SM4 key (the alias names which): radix 10
     * over the digits, radix 64 over the Base64 alphabet (trailing '=' padding kept as it is). Tweak may be null.
     */
    public static String ff1(boolean encrypt, String alias, byte[] key, int radix, byte[] tweak, String text) {
        String alphabet = radix == 10 ? "0123456789" : BASE64_ALPHABET;
        int end = text.length();
        while (radix == 64 && end > 0 && text.charAt(end - 1) == '=') {
            end--;
        }
        org.bouncycastle.crypto.util.BasicAlphabetMapper mapper = new org.bouncycastle.crypto.util.BasicAlphabetMapper(alphabet);
        byte[] in = mapper.convertToIndexes(text.substring(0, end).toCharArray());
        AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
        org.bouncycastle.crypto.BlockCipher cipher = alg == AlgEnum.ALG_SM4
                ? new org.bouncycastle.crypto.engines.SM4Engine() : org.bouncycastle.crypto.engines.AESEngine.newInstance();
        org.bouncycastle.crypto.fpe.FPEFF1Engine engine = new org.bouncycastle.crypto.fpe.FPEFF1Engine(cipher);
        engine.init(encrypt, new org.bouncycastle.crypto.params.FPEParameters(
                new org.bouncycastle.crypto.params.KeyParameter(key), radix, tweak == null ? new byte[0] : tweak));
        byte[] out = new byte[in.length];
        engine.processBlock(in, 0, in.length, out, 0);
        return new String(mapper.convertToChars(out)) + text.substring(end);
    }

    /** Searchable index: HMAC (alg 1 MD5, 2 SHA-1, 3 SHA-256, 4 SHA-512, 5 SM3) of the data under the app's index key. */
    public static byte[] index(String appId, int alg, byte[] data) {
        byte[] key = INDEX_KEYS.computeIfAbsent(appId, k -> {
            byte[] b = new byte[32];
            RANDOM.nextBytes(b);
            return b;
        });
        org.bouncycastle.crypto.Digest digest;
        switch (alg) {
            case 1: digest = new org.bouncycastle.crypto.digests.MD5Digest(); break;
            case 2: digest = new org.bouncycastle.crypto.digests.SHA1Digest(); break;
            case 4: digest = new org.bouncycastle.crypto.digests.SHA512Digest(); break;
            case 5: digest = new org.bouncycastle.crypto.digests.SM3Digest(); break;
            default: digest = new org.bouncycastle.crypto.digests.SHA256Digest(); break;
        }
        org.bouncycastle.crypto.macs.HMac mac = new org.bouncycastle.crypto.macs.HMac(digest);
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** RSA public modulus of an alias, upper-case hex (the pubKey the password controls use). */
    public static String modulusHex(String alias) {
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) keyPair(alias).getPublic();
        return pub.getModulus().toString(16).toUpperCase();
    }

    /** Opens an envelope made by envelope() (or any CMS EnvelopedData with a key-transport recipient) with the key. */
    public static byte[] openEnvelope(PrivateKey key, byte[] der) throws Exception {
        org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(der);
        org.bouncycastle.asn1.cms.EnvelopedData ed = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(ci.getContent());
        byte[] cek = null;
        Exception last = null;
        for (int i = 0; i < ed.getRecipientInfos().size() && cek == null; i++) {
            Object info = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(i)).getInfo();
            if (info instanceof org.bouncycastle.asn1.cms.KeyTransRecipientInfo) {
                try {
                    cek = privateDecrypt(key, ((org.bouncycastle.asn1.cms.KeyTransRecipientInfo) info).getEncryptedKey().getOctets());
                } catch (Exception e) {
                    last = e;
                }
            }
        }
        if (cek == null) {
            throw new IllegalArgumentException("envelope not made for this key", last);
        }
        org.bouncycastle.asn1.cms.EncryptedContentInfo eci = ed.getEncryptedContentInfo();
        org.bouncycastle.asn1.x509.AlgorithmIdentifier alg = eci.getContentEncryptionAlgorithm();
        AlgEnum symm = SM4_CBC.equals(alg.getAlgorithm()) ? AlgEnum.ALG_SM4
                : cek.length == 32 ? AlgEnum.ALG_AES256 : cek.length == 24 ? AlgEnum.ALG_AES192 : AlgEnum.ALG_AES;
        byte[] iv = ASN1OctetString.getInstance(alg.getParameters()).getOctets();
        return crypt(false, symm, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, cek, iv, eci.getEncryptedContent().getOctets());
    }

    /** Opens what evpWithSymm() made: the key from the envelope, then the data. */
    public static byte[] openEvpWithSymm(PrivateKey key, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] evp,
            byte[] data) throws Exception {
        return crypt(false, alg, mode, padding, openEnvelope(key, evp), iv, data);
    }

    /** Opens a signed envelope: the envelope, then p7Verify of the SignedData inside → [data, signer certificates DER…]. */
    public static List<byte[]> openSignedEnvelope(PrivateKey key, byte[] der) throws Exception {
        return p7Verify(openEnvelope(key, der), null);
    }

    /** PKCS#7/CMS SignedData DER by the key (SHA256withRSA or SM3withSM2) with its certificate; gm: GM/T 0010 data type. */
    public static byte[] p7Sign(PrivateKey key, X509Certificate cert, byte[] data, boolean attach, boolean gm) throws Exception {
        org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();
        org.bouncycastle.operator.ContentSigner signer = new JcaContentSignerBuilder(isSm2(key) ? "SM3withSM2" : "SHA256withRSA")
                .setProvider(BC).build(key);
        generator.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(
                new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(signer, cert));
        generator.addCertificate(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cert));
        org.bouncycastle.cms.CMSTypedData content = gm ? new org.bouncycastle.cms.CMSProcessableByteArray(GM_DATA, data)
                : new org.bouncycastle.cms.CMSProcessableByteArray(data);
        return generator.generate(content, attach).getEncoded();
    }

    /**
     * Verifies a SignedData (detached when detachedData is not empty): every signature, and every signer certificate
     * against the stand-in root CA. Returns [data, signer certificates DER…]; throws when anything does not verify.
     */
    public static List<byte[]> p7Verify(byte[] der, byte[] detachedData) throws Exception {
        boolean detached = detachedData != null && detachedData.length > 0;
        org.bouncycastle.cms.CMSSignedData sd = detached
                ? new org.bouncycastle.cms.CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray(detachedData), der)
                : new org.bouncycastle.cms.CMSSignedData(der);
        List<byte[]> out = new ArrayList<>();
        out.add(detached ? detachedData : (byte[]) sd.getSignedContent().getContent());
        org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder> certs = sd.getCertificates();
        for (org.bouncycastle.cms.SignerInformation si : sd.getSignerInfos().getSigners()) {
            java.util.Collection<org.bouncycastle.cert.X509CertificateHolder> matches = certs.getMatches(si.getSID());
            if (matches.isEmpty()) {
                throw new java.security.SignatureException("signer certificate missing");
            }
            org.bouncycastle.cert.X509CertificateHolder holder = matches.iterator().next();
            if (!si.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
                throw new java.security.SignatureException("signature does not verify");
            }
            new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder).verify(rootCert().getPublicKey(), BC);
            out.add(holder.getEncoded());
        }
        if (out.size() < 2) {
            throw new java.security.SignatureException("no signer");
        }
        return out;
    }

    /** An X.509 certificate from DER, Base64 text or PEM bytes. */
    public static X509Certificate parseCert(byte[] certData) throws Exception {
        byte[] der = certData;
        if (certData.length > 0 && certData[0] != 0x30) {
            String text = new String(certData, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            der = java.util.Base64.getDecoder().decode(text);
        }
        return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    /**
     * The RSA/SM2 alias a web control's shaKey names: among the app's aliases, the one whose SHA-256
     * (EncryptUtil.getSHA256 of the alias name, as the SDK's local-key test computes it) is shaKey; null if none.
     */
    public static String shaKeyAlias(String appId, String shaKeyB64) {
        for (String alias : aliases(appId)) {
            try {
                if (isAsymmetric(CryptUtil.getAlgByAliasName(alias))
                        && com.talrinor.key.server.util.EncryptUtil.getSHA256(alias).equals(shaKeyB64)) {
                    return alias;
                }
            } catch (RuntimeException notAKeyAlias) {
                // not of the alias form: skip
            }
        }
        return null;
    }

    /** Signed envelope: SignedData (attached) of the data by key/signer, put in an envelope for the recipient. */
    public static byte[] signedEnvelope(PrivateKey key, X509Certificate signer, X509Certificate recipient, byte[] data, boolean gm)
            throws Exception {
        return envelope(recipient, p7Sign(key, signer, data, true, gm), gm);
    }

    // ==== keyboard, passwords, HMAC ====

    /**
     * Secure-keyboard data (APP form, after its 4-character header): Base64 of the keyboard alias' public-key encryption
     * (publicEncrypt) of an 8-byte big-endian time in seconds, then the PIN. Returns the PIN; IllegalStateException when
     * the OTP is checked and the time is stale (otpValid), GeneralSecurityException when the data does not decrypt.
     */
    public static byte[] keyboardPin(PrivateKey key, String content, boolean checkOtp) throws Exception {
        byte[] plain;
        try {
            plain = privateDecrypt(key, java.util.Base64.getDecoder().decode(content));
        } catch (IllegalArgumentException | org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new java.security.GeneralSecurityException("keyboard data does not decrypt", e);
        }
        if (plain.length <= 8) {
            throw new java.security.GeneralSecurityException("keyboard data holds no PIN");
        }
        if (checkOtp && !otpValid(Arrays.copyOf(plain, 8))) {
            throw new IllegalStateException("keyboard OTP expired");
        }
        return Arrays.copyOfRange(plain, 8, plain.length);
    }

    /** Keyboard OTP (checkOTP, keyboardPin): 8-byte big-endian time in seconds, valid within 300 s of now. */
    public static boolean otpValid(byte[] time) {
        return time != null && time.length == 8
                && Math.abs(System.currentTimeMillis() / 1000 - new BigInteger(time).longValue()) <= 300;
    }

    /**
     * cryptPW of a stored password (see passwordReset) recomputed from its cryptSalt (raw bytes): the salt is decrypted
     * with the key of the alias its key-version header names, whatever alias the caller uses (keyOf: alias → key).
     */
    public static String passwordCheck(java.util.function.Function<String, byte[]> keyOf, String jdpin, byte[] cryptSalt,
            byte[] secret) throws Exception {
        String alias = versionedAlias(cryptSalt);
        byte[] key = alias == null ? null : keyOf.apply(alias);
        if (key == null) {
            throw new IllegalArgumentException("cryptSalt names no loaded key");
        }
        byte[] salt = crypt(false, CryptUtil.getAlgByAliasName(alias), ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, key, null,
                versionedBody(cryptSalt));
        return java.util.Base64.getEncoder().encodeToString(
                hmac("HmacSHA256", key, (jdpin + "\0").getBytes(StandardCharsets.UTF_8), salt, secret));
    }

    /** HMAC ("HmacSHA1" or "HmacSHA256") of the parts, in order. */
    public static byte[] hmac(String algorithm, byte[] key, byte[]... parts) {
        org.bouncycastle.crypto.macs.HMac mac = new org.bouncycastle.crypto.macs.HMac("HmacSHA1".equals(algorithm)
                ? new org.bouncycastle.crypto.digests.SHA1Digest() : new org.bouncycastle.crypto.digests.SHA256Digest());
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(key));
        for (byte[] part : parts) {
            mac.update(part, 0, part.length);
        }
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Stored password "cryptPW|cryptSalt", one format online and native (resetPWMD5, cleanPW, resetPWAks, encryptUserPwd
     * and their checks): cryptSalt = Base64 of a fresh 16-byte salt encrypted (ECB/PKCS7) under symmAlias, with the
     * key-version header naming it; cryptPW = Base64 HMAC-SHA256 under that key of jdpin, 0, salt, secret (the MD5 hex
     * of the password, or what the client encrypted).
     */
    public static String passwordReset(String symmAlias, byte[] key, String jdpin, byte[] secret) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] cryptSalt = versioned(symmAlias,
                crypt(true, CryptUtil.getAlgByAliasName(symmAlias), ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, key, null, salt));
        return passwordCheck(a -> key, jdpin, cryptSalt, secret) + "|" + java.util.Base64.getEncoder().encodeToString(cryptSalt);
    }
}
