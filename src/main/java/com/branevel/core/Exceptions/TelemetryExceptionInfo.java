/*
 * Records one exception report together with the month, day and hour it was created and the name
 * of the creating thread, and converts it to and from a delimited string. formatDataObject()
 * writes section, class, method, exception type, thread, month, day, hour and an optional extra in
 * that order. The String constructor splits the string and reads the fields back in the same
 * order, so the two must change together. The TelemetryModel methods wrap this with
 * platform-default-charset bytes, and every pattern and replacement string comes from the private
 * decode().
 */
package com.branevel.core.Exceptions;

import com.cipher.runtime.KeyStream;
import com.branevel.core.util.TelemetryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class TelemetryExceptionInfo implements TelemetryModel {

    // keys mixed into every character by decode()
    private static int keyInt;
    private static char keyChar = '\u467c';
    private static long keyLong;

    private final ExceptionHeader header;
    private final byte month;
    private final byte day;
    private final byte hour;
    private final String threadName;

    @Override
    public final Object fromBytes(byte[] data) {
        return parseBytes(data);
    }

    @Override
    public final Object getDataObject() {
        return this.formatDataObject();
    }

    @Override
    public final byte[] toBytes(Object o) {
        // Any argument that is not a TelemetryModel fails this cast with ClassCastException.
        return toBytes((TelemetryModel) o);
    }

    public final byte[] toBytes(TelemetryModel telemetryExceptionInfo) {
        // Also throws ClassCastException if the model's data object is not a String.
        return ((String) telemetryExceptionInfo.getDataObject()).getBytes();
    }

    public final TelemetryModel<String> parseBytes(byte[] data) {
           return new TelemetryExceptionInfo(new String(data));
    }
    
    /**
     * Null becomes an empty string; otherwise every occurrence of one fixed substring is replaced.
     * Every constructor routes thread names through here.
     */
    private static String sanitizeName(String threadName) {
        return ( (threadName==null) ? "" : threadName.replace(decode("", "", '\u4893', -1849856537, "").intern(), decode("", "", '\u6c8c', -717397857, "").intern()));
    }

    /**
     * Copies the time fields directly but sanitizes the thread name again and builds a fresh
     * header from the source's header.
     */
    public TelemetryExceptionInfo(TelemetryExceptionInfo elem){
        this.day = elem.day;
        this.month = elem.month;
        this.hour = elem.hour;
        this.threadName = sanitizeName(elem.threadName);
        this.header = new ExceptionHeader(elem.getExceptionHeader());
    }

    
    /**
     * Month is stored as 1-12 because Calendar.MONTH counts from 0, so March gives 2 and is stored
     * as 3. The values use the default time zone at the moment of construction.
     */
    public TelemetryExceptionInfo(int ver, String _class, String method, String exceptionType){
        Calendar calendar= Calendar.getInstance();
        day= (byte) calendar.get(Calendar.DAY_OF_MONTH);
        month= (byte) (calendar.get(Calendar.MONTH) + 1);
        hour= (byte) calendar.get(Calendar.HOUR_OF_DAY);
        threadName = sanitizeName(Thread.currentThread().getName());
        header = new ExceptionHeader(ver,_class, method, exceptionType, threadName);
    }

    
    public TelemetryExceptionInfo(int ver, String _class, String method,String exceptionType, String extra) {
        this(ver, _class, method, exceptionType);
        this.header.setExtra(extra);
    }

    
    /**
     * Only section, class, method, type and extra come from info; the time and thread name are
     * taken from now and the current thread.
     */
    public TelemetryExceptionInfo(ExceptionHeader info) {
        this(info.getSection(), info.getClassDescription(), info.getMethodDescription(), info.getExceptionType(),
                info.getExtra());
    }

    
    /**
     * Fields missing from the end of data default to -1 for numbers and to empty for text.
     * Non-numeric version, month, day or hour text makes valueOf throw NumberFormatException, as
     * does a byte value outside -128..127.
     */
    public TelemetryExceptionInfo(String data) {
        String regex = decode("", "", '\u6395', 0, "").intern();
        String parts[] = data.split(regex);
        int i = 0;

        int version = (parts.length > i) ? Integer.valueOf(parts[i++]) : -1;
        String _class = (parts.length > i) ? parts[i++] : "";
        String method = (parts.length > i) ? parts[i++] : "";
        String exceptionType = (parts.length > i) ? parts[i++] : "";
        String thread = ((parts.length > i) ? parts[i++] : "");
        this.threadName = sanitizeName(thread);
        this.month = (parts.length > i) ? Byte.valueOf(parts[i++]) : -1;
        this.day = (parts.length > i) ? Byte.valueOf(parts[i++]) : -1;
        this.hour = (parts.length > i) ? Byte.valueOf(parts[i++]) : -1;
        // The final field is read without advancing i because nothing follows it.
        String extra = ((parts.length > i) ? parts[i] : "");
        header = new ExceptionHeader(version, _class, method, exceptionType, this.threadName);
        
        if(extra != null)
            header.setExtra(extra);
    }

    
    public TelemetryExceptionInfo(byte[] bytes) {
        // Decodes with the platform default charset, matching toBytes.
        this(new String(bytes));
    }
    
    
    public final ExceptionHeader getExceptionHeader() {
        return this.header;
    }

    
    public final String getSignature(){
        return header.getSignature();
    }

    
    public final String getDateFormatted(){
       // Uses the default locale; for a report parsed from truncated data the missing fields print
       // as -1.
       return String.format(Locale.getDefault(),  decode("", "", '\0', 0, "").intern(), month, day, hour);
    }


    
    public final String formatDataObject(){
        
        List<String> params=   new ArrayList<String>(Arrays.asList(header.getSection()+"",
                                                                            header.getClassDescription(),
                                                                            header.getMethodDescription(),
                                                                            header.getExceptionType(),
                                                                            header.getThreadName(),
                                                                            month+"",
                                                                            day+"",
                                                                            hour+""         ));
        // Extra is added as the ninth argument only when present, and a matching format is chosen
        // below so the argument count fits the pattern.
        if (header.hasExtra()) {
            params.add(header.getExtra());
        }
        String formatK = header.hasExtra() ? decode("", "", '\u2ccd', 0, "").intern() : decode("", "", '\0', -1085062644, "").intern() ;
        
        return String.format(formatK, params.toArray());
    }

    // rebuilds an encoded string from its key material and data
    private static String decode(String first, String second, char seed, int shift, String data) {
        // Each output character is the input character XORed with the state character at (n + 3) %
        // 4 and with the three static keys, after KeyStream.advance updates the state for that
        // index. Before the loop, seed is XORed into the first state character and shift is added
        // to the third round character. The output has the same length as data.
        char[] input = data != null ? data.toCharArray() : null;
        char[] secondKey = second != null ? second.toCharArray() : null;
        char[] state = (first != null ? first.toCharArray() : null).clone();
        char[] round = secondKey.clone();
        state[0] = (char) (seed ^ state[0]);
        round[2] += (char) shift;
        int length = input.length;
        char[] output = new char[length];
        for (int n = 0; n < length; n++) {
            KeyStream.advance(state, round, n);
            output[n] = (char) (int) (input[n] ^ state[(n + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
        }
        return new String(output);
    }
}
