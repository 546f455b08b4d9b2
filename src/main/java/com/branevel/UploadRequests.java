package com.branevel;

import com.cipher.support.KeyStream;
import org.json.JSONObject;
import com.branevel.core.log.Logger;
import com.branevel.core.network.IRequest;
import com.branevel.core.network.NetworkCallback;
import com.branevel.core.network.PostRequestWithObjResponse;
import com.branevel.core.util.CompressionLibrary;

import java.util.Date;

final class UploadRequests {
    private static int cursor = 1;
    private static int flowState;
    private static char keyChar;
    private static long keyLong;
    private static int keyA;

    static {
        initKeys();
        new Logger();
        flowState = (cursor + 53) % 128;
    }

    static IRequest createPostRequest(final boolean compress, final String url, final String body, final NetworkCallback<JSONObject> callback) {
        cursor = (flowState + 105) % 128;
        byte[] payload = body.getBytes();
        if (compress) {
            cursor = (flowState + 63) % 128;
            payload = CompressionLibrary.compressGzip(body);
            flowState = (cursor + 105) % 128;
        }
        return new PostRequestWithObjResponse(url, payload, false, compress, callback);
    }

    static IRequest buildUpload(String url, String body, final NetworkCallback<JSONObject> callback) {
        new Date().getTime();
        byte[] payload = CompressionLibrary.compressGzip(body);
        new Date().getTime();
        decodeKeyed("", "", '\u4903', -1208471659, "").intern();
        new Date().getTime();
        EncryptedPayload pb = PayloadCipher.buildPayload(payload);
        new Date().getTime();
        decodeKeyed("", "", '\uae34', -469460938, "").intern();
        PostRequestWithObjResponse request = new PostRequestWithObjResponse(url, pb.encodePayload(), true, false, callback);
        request.addRequestHeader(decodeKeyed("", "", '\0', 0, "").intern(), decodeKeyed("", "", '\0', 0, "").intern());
        try {
            request.setRequestHeaders(ErrorReporter.getInstance().getBasicInfo());
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        flowState = (cursor + 73) % 128;
        return request;
    }

    static void initKeys() {
        keyA = 0;
        keyChar = '\u0000';
        keyLong = -4811611689685187559L;
    }

    private static String decodeKeyed(String seed, String key, char c, int offset, String dec) {
        char[] input = dec != null ? dec.toCharArray() : null;
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] seedChars = null;
        if (seed != null) {
            cursor = (flowState + 49) % 128;
            seedChars = seed.toCharArray();
        }
        char[] state = seedChars.clone();
        char[] keyState = keyChars.clone();
        state[0] = (char) (c ^ state[0]);
        keyState[2] += (char) offset;
        char[] out = new char[input.length];
        for (int i = 0; i < out.length; ++i) {
            cursor = (flowState + 87) % 128;
            KeyStream.advance(state, keyState, i);
            out[i] = (char) (input[i] ^ state[(i + 3) % 4] ^ keyLong ^ keyA ^ keyChar);
            cursor = (flowState + 77) % 128;
        }
        String result = new String(out);
        flowState = (cursor + 53) % 128;
        return result;
    }
}
