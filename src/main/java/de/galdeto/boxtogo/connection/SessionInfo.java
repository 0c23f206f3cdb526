package de.galdeto.boxtogo.connection;

import android.content.Context;

import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Klasse hält Informationen zur aktuellen BOX-Session (<i>sessioninfo.html</i>).
 *
 *
 * + <SessionInfo><SID>8205d6d090935c96</SID><Challenge>4810</Challenge><BlockTime>0</BlockTime>
 *            <Rights><Name>App</Name><Access>2</Access>
 *                   <Name>BoxAdmin</Name><Access>2</Access>
 *                   <Name>Phone</Name><Access>2</Access>
 *                   <Name>NAS</Name><Access>2</Access>
 *                   <Name>HomeAuto</Name><Access>2</Access>
 *            </Rights>
 *      </SessionInfo>
 */
public class SessionInfo {

    private boolean isWriteAccess;
    private String sid;
    private String challenge;
    private int blockTime;
    private String Rights;
    private boolean newLogInMethod;
    private List<String> users = new ArrayList<String>();
    private String lastUser;

    /**
     * Konstruktor. Init mit den Daten aus der xml.
     *
     * @param xml xml mit den Daten.
     */
    public SessionInfo(String xml) {
        if(! Tools.isEmpty(xml)) {
            Log.d("SessionInfo.Constructor: xml = " + xml);

            String isWriteAccessStr = Tools.match(xml, "<iswriteaccess>([0|1])</iswriteaccess>");
            this.isWriteAccess = (isWriteAccessStr != null) && isWriteAccessStr.equals("1");

            this.sid = Tools.match(xml, "<SID>([0-9a-fA-f]{16})</SID>");
            this.challenge = Tools.match(xml, "<Challenge>([0-9a-fA-F\\$]+)</Challenge>");

            String blockTimeStr = Tools.match(xml, "<BlockTime>(\\d+)</BlockTime>");
            if(Tools.isNumeric(blockTimeStr)) {
                this.blockTime = Integer.parseInt(blockTimeStr);
            }

            this.newLogInMethod = !xml.contains("<iswriteaccess>");

            String usersStr = Tools.match(xml, "(?s)<Users>(.*?)</Users>");

            if(Tools.isNotEmpty(usersStr)) {
                Pattern p = Pattern.compile("<User(\\s*last=\"1\")?>(.*?)</User>");
                Matcher m = p.matcher(usersStr);
                while (m.find()) {
                    String user = m.group(2);
                    if (m.group(1) != null) {
                        this.lastUser = user;
                    }
                    this.users.add(user);
                }
            }
        }
    }

    /**
     * Liefert die response für das login gemäss der Style: <br>
     * response = challenge + "-" + md5(challenge + "-" + password)<br>
     * bzw. bei einer Challenge mit "2$" eine PBKDF2-Response.
     *
     * @param password Parameter
     * @return Response
     */
    public String genResponse(String password) throws Exception {
        Log.d("SessionInfo.genResponse: challenge = " + this.challenge + ", password = " + Settings.logPassword(password));
        String result = null;

        if (Tools.isNotEmpty(this.challenge)) {
            if (this.challenge.startsWith("2$")) {
                //   2$ 10000  $ a95030a614aa049b      $ 1000  $ 3ebdcbe2ec4e0e04
                //   0  1          2							3		4
                String[] parts = this.challenge.split("\\$");
                int iter1 = Integer.parseInt(parts[1]);
                String salt1Str = parts[2];
                //1. doe ein Hash-Calc mit dem Pass, Salt1 und Iter1.
                char[] pwbytes = password.toCharArray();
                byte[] salt1 = decodeHexString(salt1Str);

                SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                KeySpec ks = new PBEKeySpec(pwbytes, salt1, iter1, 256);
                byte[] hash1 = skf.generateSecret(ks).getEncoded();

                //2. doe noch einmal ein Hash-Calc aus Hash vom 1. Schritt, Salt2 und Iter2
                int iter2 = Integer.parseInt(parts[3]);
                String salt2Str = parts[4];
                byte[] salt2 = decodeHexString(salt2Str);
                byte[] hash2;
                hash2 = GenerateKey("HmacSHA256", hash1, salt2, iter2, 256);

                //3. Das Ergebnis ist der PBKDF2 Hash
                result = parts[4] + "$" + getHexString(hash2);
            } else {

                //Wie bisher
                ByteBuffer passwordStringUtf16le;
                passwordStringUtf16le = Charset.forName("UTF-16LE").encode(this.challenge + "-" + password);
                MessageDigest md;
                md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(passwordStringUtf16le);
                byte[] md5Bytes = md.digest();

                String md5ChResp = getHexString(md5Bytes);
                result = this.challenge + "-" + md5ChResp;
            }
        }

        Log.d("SessionInfo.genResponse: result = " + result);

        return result;
    }

    private String getHexString(byte[] b) {
        String result = "";
        for (byte value : b) {
            result += Integer.toString((value & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Konstruktor. Init mit den Daten aus dem InputStream.
     *
     * @param in InputStream mit der xml.
     */
    public SessionInfo(Context context, InputStream in) throws Exception {
        this(Tools.convertStreamToString(context, in, "UTF-8"));
    }


    /**
     * Benutzer hat Schreibberechtigung oder nicht.
     *
     * @return Berechtigung
     */
    public boolean isWriteAccess() {
        return isWriteAccess;
    }

    /**
     * Liefert Session-ID.
     *
     * @return session id.
     */
    public String getSid() {
        return sid;
    }

    /**
     * die Challenge
     * @return challenge
     */
    public String getChallenge() {
        return challenge;
    }

    /**
     * BlockTime
     * @return BlockTime
     */
    public int getBlockTime() {
        return blockTime;
    }

    /**
     * liefert die Rights
     *
     * @return String
     */
    public String getRights() {
        return Rights;
    }

    public boolean isNewLogInMethod() {
        return this.newLogInMethod;
    }

    @Override
    public String toString() {
        return "SessionInfo{" +
                "isWriteAccess=" + isWriteAccess +
                ", sid='" + sid + '\'' +
                ", challenge='" + challenge + '\'' +
                ", blockTime=" + blockTime +
                ", Rights='" + Rights + '\'' +
                ", newLogInMethod=" + newLogInMethod +
                ", users=" + users +
                ", lastUser='" + lastUser + '\'' +
                '}';
    }

    private byte[] GenerateKey(String digest, byte[] HashKey, byte[] SaltKey, int Rounds, int derivedKeyLength) throws Exception {
        // keyLength ist derivedKeyLength in Byte (256 Bit => 32 Byte)
        byte[] masterData = new byte[HashKey.length];
        System.arraycopy(HashKey, 0, masterData, 0, HashKey.length);
        byte[] saltData = new byte[SaltKey.length];
        System.arraycopy(SaltKey, 0, saltData, 0, SaltKey.length);
        // Wir initialisieren die HMAC Funktion mit dem Hash
        SecretKeySpec secretKeySpec = new SecretKeySpec(masterData, digest);
        // Danach erzeugen wir die HMAC PRNG
        Mac PRNG_SHA256 = Mac.getInstance(digest);
        // Und initialisieren selbige mit dem Hash
        PRNG_SHA256.init(secretKeySpec);
        // Nun berechnen wir die Anzahl der benötigten Blöcke und legen einen Puffer an, wo das Ergebnis rein kann
        int macl = PRNG_SHA256.getMacLength();
        int keyLength = derivedKeyLength / 8;
        int keyBlocks = Math.max(keyLength, macl);
        byte[] ResultPasswordHashArray = new byte[keyBlocks * macl];
        // Los gehts
        int start = 0, stop = 0;
        for (int i = 1; i <= keyBlocks; i++) {
            stop = start + macl;
            computeBlock(ResultPasswordHashArray, start, PRNG_SHA256, saltData, Rounds, i);
            start = stop;
        }
        // Nur die ersten keyLength Bytes werden übernommen
        byte[] result = new byte[keyLength];
        System.arraycopy(ResultPasswordHashArray, 0, result, 0, keyLength);
        return result;
    }

    private void computeBlock(byte[] ResultPasswordHashArray, int start, Mac PRNG_SHA256, byte[] saltData, int Rounds, int blockNumber) {
        // Der Salt wird am Ende mit der Nummer des Blocks erweitert
        int macl = PRNG_SHA256.getMacLength();
        byte[] T = new byte[macl];
        byte[] U = new byte[saltData.length + 4];
        // Wir brauchen einen 'Integer Block Counter' mit 4 Byte und nicht Null-terminiert
        System.arraycopy(saltData, 0, U, 0, saltData.length);
        writeBigEndianInt(U, saltData.length, blockNumber);
        // Wir beginnen die Berechnung mit dem Seed = Salt + 4 Byte Counter
        // In der ersten Runde wird die PRNG Funktion mit dem Seed gefüttert
        // In allen folgenden Runden wird die PRNG Funktion mit dem Ergebnis von U(n-1) gefüttert
        for (int i = 0; i < Rounds; i++) {
            U = PRNG_SHA256.doFinal(U);
            xor(T, U);
        }
        // Das XOR Ergebnis merken wir uns und setzen im Ergebnisarray
        // Wobei wir uns an die bereits gefüllten Blöcke anschließen
        System.arraycopy(T, 0, ResultPasswordHashArray, start, macl);
    }


    private void xor(byte[] result, byte[] rhs) {
        for (int i = 0; i < result.length; i++)
            result[i] ^= rhs[i];
    }

    private void writeBigEndianInt(byte[] p, int offset, int number) {
        p[offset + 0] = (byte) (number / 0x1000000);
        p[offset + 1] = (byte) (number / 0x10000);
        p[offset + 2] = (byte) (number / 0x100);
        p[offset + 3] = (byte) (number);
    }

    public byte hexToByte(String hexString) {
        int firstDigit = toDigit(hexString.charAt(0));
        int secondDigit = toDigit(hexString.charAt(1));
        return (byte) ((firstDigit << 4) + secondDigit);
    }

    public byte[] decodeHexString(String hexString) {
        if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }

    private int toDigit(char hexChar) {
        int digit = Character.digit(hexChar, 16);
        if (digit == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + hexChar);
        }
        return digit;
    }

    public List<String> getUsers() {
        return this.users;
    }

    public String getLastUser() {
        return this.lastUser;
    }

    public String getMigratedUserFritz1234() {
        if ((this.users != null) && ! this.users.isEmpty()) {
            for (String user : this.users) {
                if (user.matches("fritz[0-9]{4}")) {
                    return user;
                }
            }
        }
        return null;
    }
}
