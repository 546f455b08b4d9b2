/*
 * Downloads a remote configuration payload for the version a subclass names, then decrypts it,
 * unpacks it from gzip and passes it to the subclass. runJobCode prepares persistence and device
 * info, and builds the request URL through getUrl, which also loads the two integer keys used to
 * decrypt the payload. It then starts the network manager if needed, queues a GET request and
 * blocks on a latch for up to thirty seconds. The request callbacks set the shared status field,
 * store values in preferences and send a local broadcast. The decode helpers build string
 * constants from the static tables that the static initializer loads.
 */
package com.branevel;

import android.content.Intent;

import com.crypto.block.XxteaCipher;
import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.async.SuccessCallback;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.messaging.LocalMessagesManager;
import com.branevel.core.network.BaseNetworkError;
import com.branevel.core.network.GetRequestWithByteArrayResponse;
import com.branevel.core.network.NetworkCallback;
import com.branevel.core.network.NetworkManager;
import com.branevel.core.storage.SecuredFilePersistence;
import com.branevel.core.util.ByteArrayWrapper;
import com.branevel.core.util.CompressionLibrary;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class AbstractConfigSync extends ReportUploadTask {
    /**
     * Character table that decode reads from index offset through offset + length - 1; charKey
     * mixes each character's position into the result.
     */
    private static char[] encodedChars;
    private static long charKey;
    /**
     * decodeBlocks clones this key on every call, so each call starts from the same key values.
     */
    private static int[] blockKey = {};

    static {
        // Must run before any decode or decodeBlocks call, since both read the tables it fills.
        initDecoderData();
    }

    protected static final ILogger logger = new Logger();
    
    /**
     * runJobCode resets this to FAILURE on every run, and only the network callbacks set it to
     * SUCCESS; its final value is the job result.
     */
    private int status = ResultCode.FAILURE;
    /**
     * keyA and keyB default to 1 and are overwritten by getUrl when a region node exists;
     * onFinished passes both to PayloadDecryptor.
     */
    private int keyA = 1;
    private int keyB = 1;

    abstract String getAppVersion();

    abstract String getProtocolVersion();

    abstract boolean handleResponseBody(byte[] responseBody);

    abstract String getRegion();

    abstract String getSuccessAction();

    abstract String getPreferenceKey();

    abstract String getApiKey();

    abstract String getVersionKey();

    abstract String getNotModifiedAction();

    @Override
    protected final String getFilePath() {
        // The path is the context's storage root, then a constant, then the app version, then a
        // second constant.
        return new StringBuilder()
                .append(DeviceInfoFactory.getStorageRoot(getContext()))
                .append(decode(1, '\0', 26)
                .intern())
                .append(getAppVersion())
                .append(decode(4, '\u887b', 27)
                .intern())
                .toString();
    }

    @Override
    protected abstract String getFileName();

    @Override
    protected final String getUrl() {
        String region = null;

        // Returns null when deviceInfo is missing or no section matches, so the request in
        // runJobCode is built with a null URL.
        if (deviceInfo != null) {
            List<ConfigNode> nodes = deviceInfo.getConfigRoot().getSections(decode(5, '\0', 31)
                    .intern());
            if (nodes != null && nodes.size() > 0) {
                // Only the first matching section is read, and the subclass's region name selects
                // a child node inside it.
                ConfigNode node = nodes.get(0);
                ConfigNode regionNode = node.getSection(getRegion());

                // The key loaded here must be set before decryption; runJobCode calls getUrl
                // before it queues the request, which keeps that order.
                keyA = regionNode.getInteger(decode(2, '\0', 36)
                        .intern());
                decode(28, '\0', 38).intern();
                String.valueOf(keyA);
                keyB = regionNode.getInteger(decode(3, '\0', 66)
                        .intern());
                decode(27, '\u71c6', 69).intern();
                String.valueOf(keyB);

                String urlKey = regionNode.getString(decode(3, '\ubb38', 96)
                        .intern());
                String urlTag = regionNode.getString(decode(4, '\0', 99)
                        .intern());
                // For example, urlKey "a", protocol version "3" and urlTag "b" give "a/3/b".
                region = new StringBuilder()
                        .append(urlKey)
                        .append('/')
                        .append(getProtocolVersion())
                        .append('/')
                        .append(urlTag)
                        .toString();

            }
        }
        return region;
    }

    @Override
    final int getReportType() {
        // Parses the app version string as a decimal int, so a non-numeric version throws
        // NumberFormatException.
        return Integer.valueOf(getAppVersion()).intValue();
    }

    @Override
    protected final int runJobCode() {

        try {
            // Persistence is created only once, on the first run that has a non-null file path.
            if(persistence == null && getFilePath() != null)
            {
                persistence = new SecuredFilePersistence(getFilePath(), getFileName());
            }

            if (deviceInfo == null) {
                deviceInfo = DeviceInfoFactory.getJobStore(getContext());
            }
            
            // message text and version are evaluated but not logged
            decode(33, '\0', 103).intern();
            getAppVersion();

            status = ResultCode.FAILURE;

            // This latch is released by onError, or by onFinished when it reaches its countDown,
            // and runJobCode waits on it below.
            final CountDownLatch latch = new CountDownLatch(1);

            decode(42, '\0', 136).intern();
            getAppVersion();

            final String url = getUrl();
            GetRequestWithByteArrayResponse request = new GetRequestWithByteArrayResponse(url,
                    new NetworkCallback() {

                        @Override
                        public void onError(Object response) {
                            // A 304 response counts as success: the protocol version is stored and
                            // the not-modified action is broadcast, even though there is no body.
                            if (((BaseNetworkError) response).getStatusCode() == 304) {
                                decodeBlocks(new int[]{}, 46).intern();
                                getAppVersion();

                                getEnvironment().getPreferences().commitString(getVersionKey(), getProtocolVersion());
                                decode(52, '\0', 315).intern();
                                getAppVersion();
                                getProtocolVersion();
                                Intent intent = new Intent(getNotModifiedAction());
                                LocalMessagesManager.getInstance(getContext()).sendBroadcast(intent);
                                status = ResultCode.SUCCESS;
                            } else {
                                // Any other error status leaves status at FAILURE.
                                decodeBlocks(new int[]{}, 54).intern();
                                getAppVersion();
                            }

                            latch.countDown();
                        }

                        @Override
                        public void onFinished(Object response) {
                            ByteArrayWrapper wrapper = (ByteArrayWrapper) response;

                            try {
                                new PayloadDecryptor();
                                // Uses keyA and keyB as loaded by getUrl for this run.
                                byte[] decrypted = PayloadDecryptor.decryptPayload(
                                        wrapper.getBytes(),
                                        keyA, keyB);

                                if(decrypted == null)
                                {
                                    // This early return, like the one below, skips
                                    // latch.countDown, so runJobCode waits until its 30-second
                                    // timeout and returns FAILURE.
                                    return;
                                }

                                byte[] body = CompressionLibrary.decompressGzipToByteArray(decrypted);

                                if(body == null) return;

                                boolean success = handleResponseBody(body);

                                // Only a true result from the subclass records the protocol
                                // version under the version key and broadcasts the success action.
                                if(success)
                                {
                                    getEnvironment().getPreferences().commitString(getVersionKey(), getProtocolVersion());
                                    decode(52, '\0', 315).intern();
                                    getAppVersion();
                                    getProtocolVersion();
                                    Intent intent = new Intent(getSuccessAction());
                                    LocalMessagesManager.getInstance(getContext()).sendBroadcast(intent);
                                    status = ResultCode.SUCCESS;
                                }

                            } catch(Throwable ex) {
                                // Any failure while decrypting, unpacking or handling the body is
                                // reported under the DC section, and status stays FAILURE.
                                ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
                                decodeBlocks(new int[]{}, 25).intern();
                                getAppVersion();
                            }

                            latch.countDown();
                            decodeBlocks(new int[]{}, 39).intern();
                            getAppVersion();
                        }

                         @Override
                         public void onHeaders(Map headers)
                         {
                                 // When the header is absent, the previously stored value is kept
                                 // for the next request.
                                 if (!headers.containsKey(getPreferenceKey()))
                                 {
                                         return;
                                 }
                                 else
                                 {
                                         getEnvironment().getPreferences().commitString(getPreferenceKey(), (String)headers.get(getPreferenceKey()));
                                 }
                         }
                    },
                    false);
            // The header value saved by onHeaders on an earlier run, if there is one, is added to
            // this request.
            String eTag = getEnvironment().getPreferences().getString(getPreferenceKey(), null);
            if (eTag != null) {
                request.addRequestHeader(eTag, decode(17, '\0', 178).intern());
            }

            decode(45, '\0', 195).intern();
            getAppVersion();

            if (networkManager == null) {
                // createInstance may return null, and the check further down handles that case.
                networkManager = NetworkManager.createInstance(getApiKey());
            }

            if (networkManager != null && !networkManager.isStarted()) {
                final CountDownLatch startLatch = new CountDownLatch(1);
                networkManager.start(getContext(), new SuccessCallback() {

                    @Override
                    public void onFinished(Object response) {
                        startLatch.countDown();
                    }
                });
                // Waits up to ten seconds for the start callback, and continues whether or not it
                // arrived.
                startLatch.await(10, TimeUnit.SECONDS);
            }

            if (networkManager == null) {
                return status;
            }

            networkManager.addToRequestQueue(request);
            decode(35, '\u0456', 240).intern();
            getAppVersion();

            // After the timeout, status holds whatever the callbacks had set by then.
            latch.await(30, TimeUnit.SECONDS);

            decode(40, '\0', 275).intern();
            getAppVersion();

        } catch (Throwable e) {
            // Any exception, including an interrupted wait, is reported, and the status so far is
            // returned.
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decode(26, '\u8ccd', 0).intern();
            Integer.valueOf(Integer.valueOf(getAppVersion()).intValue()).toString();
        }

        return status;
    }

    // Decodes a string stored at the given offset of the encoded character table.
    private static String decode(int length, char mask, int offset) {
        // Each output character is encodedChars[offset + i] XOR (i * charKey) XOR mask, narrowed
        // to 16 bits; when i is 0 and mask is 0, the character equals the table value itself.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * charKey ^ mask);
        }
        return new String(chars);
    }

    static void initDecoderData() {
        charKey = 658278651059702137L;
        encodedChars = new char[]{};
    }

    // Decodes a string packed as pairs of ints, each pair holding a four-char cipher block.
    private static String decodeBlocks(int[] data, int length) {
        char[] block = new char[4];
        // Each pair of ints produces four characters, so four ints give eight; length then trims
        // the padding, so a length of 7 keeps the first seven.
        char[] out = new char[data.length << 1];
        int[] key = blockKey.clone();
        for (int i = 0; i < data.length; i += 2) {
            // The high 16 bits of each int come before its low 16 bits in the block.
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            XxteaCipher.process(block, key, false);
            // The pair that starts at int index i fills characters 2i through 2i + 3 of the
            // output.
            int pos = i << 1;
            out[pos] = block[0];
            out[pos + 1] = block[1];
            out[pos + 2] = block[2];
            out[pos + 3] = block[3];
        }
        return new String(out, 0, length);
    }
}
