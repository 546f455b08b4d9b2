package com.branevel.core.Exceptions;

public class ExceptionHeader {
    private final int section;
    private final String classDescription;
    private final String methodDescription;
    private final String exceptionType;
    private final String threadName;
    private String signature;
    private String extra;
    private static long xorKey = 5070740848479269436L;
    // Counters whose parity decides which branch each method takes
    private static int opaqueState = 1;
    private static int flowCounter = 0;

    public ExceptionHeader(int section, String classDescription, String methodDescription, String exceptionType, String threadName) {
        this.section = section;
        this.classDescription = classDescription != null ? classDescription.replace(decodeString(1, '\u0000', 0).intern(), decodeString(1, '\u9ba2', 1).intern()) : "";
        this.methodDescription = methodDescription != null ? methodDescription.replace(decodeString(1, '\u0000', 0).intern(), decodeString(1, '\u9ba2', 1).intern()) : "";
        this.exceptionType = exceptionType != null ? exceptionType.replace(decodeString(1, '\u0000', 0).intern(), decodeString(1, '\u9ba2', 1).intern()) : "";
        this.threadName = threadName != null ? threadName.replace(decodeString(1, '\u0000', 0).intern(), decodeString(1, '\u9ba2', 1).intern()) : "";

        this.signature = createSignature(this.section, this.classDescription, this.methodDescription, this.exceptionType, this.threadName, null);
    }

    public ExceptionHeader(int section, String classDescription, String methodDescription, String exceptionType, String threadName, String extra) {
        this(section, classDescription, methodDescription, exceptionType, threadName);
        this.setExtra(extra);
    }

    public ExceptionHeader(ExceptionHeader other) {
        this(other.getSection(), other.getClassDescription(), other.getMethodDescription(), other.getExceptionType(), other.getThreadName(), other.getExtra());
    }

    public int getSection() {
        opaqueState = (flowCounter + 13)%128;
        int parity = (flowCounter + 13)%2;
        int i = this.section;
        opaqueState = (flowCounter + 107)%128;
        int nextParity = (flowCounter + 107)%2;
        return i;
    }

    public String getClassDescription() {
        flowCounter = (opaqueState + 15)%128;
        int parity = (opaqueState + 15)%2;
        String str = this.classDescription;
        opaqueState = (flowCounter + 117)%128;
        if (((flowCounter + 117)%2 == 0 ? 1 : 79) != 79) {
            int i = 4/0;
            return str;
        }
        return str;
    }

    public String getMethodDescription() {
        flowCounter = (opaqueState + 107)%128;
        int parity = (opaqueState + 107)%2;
        String str = this.methodDescription;
        opaqueState = (flowCounter + 99)%128;
        if (((flowCounter + 99)%2 == 0 ? ')' : 7) != ')') {
            return str;
        }
        try {
            int i = ((Object[]) null).length;
        } catch (Throwable th) {
            throw th;
        }
        return str;
    }

    public String getExceptionType() {
        flowCounter = (opaqueState + 51)%128;
        int parity = (opaqueState + 51)%2;
        String str = this.exceptionType;
        opaqueState = (flowCounter + 9)%128;
        int nextParity = (flowCounter + 9)%2;
        return str;
    }

    public String getThreadName() {
        opaqueState = (flowCounter + 105)%128;
        int parity = (flowCounter + 105)%2;
        String str = this.threadName;
        opaqueState = (flowCounter + 121)%128;
        int nextParity = (flowCounter + 121)%2;
        return str;
    }

    public void setExtra(String extra) {
        String replace;
        if ((extra != null ? (char) 29 : 'c') != 29) {
            replace = "";
        } else {
            opaqueState = (flowCounter + 85)%128;
            if ((flowCounter + 85)%2 != 0) {
                replace = extra.replace(decodeString(1, '\u0000', 0).intern(), decodeString(1, '\u9ba2', 1).intern());
            } else {
                replace = extra.replace(decodeString(1, '\u0000', 0).intern(), decodeString(1, '\u9ba2', 1).intern());
            }
            flowCounter = (opaqueState + 81)%128;
            int parity = (opaqueState + 81)%2;
        }
        this.extra = replace;

        this.signature = createSignature(this.section, this.classDescription, this.methodDescription, this.exceptionType, this.threadName, this.extra);
    }

    public String getExtra() {
        flowCounter = (opaqueState + 51)%128;
        String str;
        if (((opaqueState + 51)%2 != 0 ? 'O' : 0) != 'O') {
            str = this.extra;
        } else {
            str = this.extra;
            try {
                ((ExceptionHeader) null).hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        flowCounter = (opaqueState + 19)%128;
        if ((opaqueState + 19)%2 != 0) {
            try {
                int i = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        return str;
    }

    public boolean hasExtra() {
        flowCounter = (opaqueState + 69)%128;
        if ((opaqueState + 69)%2 == 0) {
            if (this.extra == null) {
                opaqueState = (flowCounter + 51)%128;
                int nullParity = (flowCounter + 51)%2;
                return false;
            }
        } else {
            try {
                int i = 68 / 0;
                if ((this.extra == null ? 0 : 1) == 0) {
                    opaqueState = (flowCounter + 51)%128;
                    int nullParity = (flowCounter + 51)%2;
                    return false;
                }
            } catch (Throwable th) {
                throw th;
            }
        }
        opaqueState = (flowCounter + 87)%128;
        int parity = (flowCounter + 87)%2;
        if (!this.extra.isEmpty()) {
            return true;
        }
        opaqueState = (flowCounter + 51)%128;
        int emptyParity = (flowCounter + 51)%2;
        return false;
    }

    public String getSignature() {
        opaqueState = (flowCounter + 3)%128;
        int parity = (flowCounter + 3)%2;
        String str = this.signature;
        opaqueState = (flowCounter + 97)%128;
        int nextParity = (flowCounter + 97)%2;
        return str;
    }

    @Override
    public String toString() {
        StringBuilder append = new StringBuilder().append(decodeString(25, '\u18c0', 2).intern()).append(this.section).append(decodeString(21, '\u0000', 27).intern()).append(this.classDescription).append('\'').append(decodeString(22, '\u0000', 48).intern()).append(this.methodDescription).append('\'').append(decodeString(18, '\u436f', 70).intern()).append(this.exceptionType).append('\'').append(decodeString(15, '\u0000', 88).intern()).append(this.threadName).append('\'').append(decodeString(10, '\uccd0', 103).intern());
        String str = "";
        if ((this.extra != null ? 'L' : 'N') != 'N') {
            flowCounter = (opaqueState + 25)%128;
            if ((opaqueState + 25)%2 != 0) {
                try {
                    str = this.extra;
                    int i = 10 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                str = this.extra;
            }
        }
        String sb = append.append(str).append('\'').append('}').toString();
        flowCounter = (opaqueState + 87)%128;
        int parity = (opaqueState + 87)%2;
        return sb;
    }

    public static String createSignature(int section, String classDescription, String methodDescription, String exceptionType, String threadName, String extra) {
        flowCounter = (opaqueState + 85)%128;
        if ((opaqueState + 85)%2 != 0) {
            try {
                int i = 48 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        if (extra != null && extra.length() > 0) {
            return String.format(decodeString(17, '\u1680', 113).intern(), Integer.valueOf(section), classDescription, methodDescription, exceptionType, threadName, extra);
        }
        String format = String.format(decodeString(14, '\u9b0a', 130).intern(), Integer.valueOf(section), classDescription, methodDescription, exceptionType, threadName);
        flowCounter = (opaqueState + 101)%128;
        int parity = (opaqueState + 101)%2;
        return format;
    }

    @Override
    public boolean equals(Object o) {
        flowCounter = (opaqueState + 95)%128;
        boolean notHeader;
        if ((opaqueState + 95)%2 != 0) {
            boolean isHeader = o instanceof ExceptionHeader;
            try {
                int i = 57 / 0;
            } catch (Throwable th) {
                throw th;
            }
            notHeader = !isHeader;
        } else {
            notHeader = true ^ (o instanceof ExceptionHeader);
        }
        if (notHeader) {
            return false;
        }
        boolean equals = getSignature().equals(((ExceptionHeader) o).getSignature());
        flowCounter = (opaqueState + 101)%128;
        if ((opaqueState + 101)%2 != 0) {
            try {
                ((ExceptionHeader) null).hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return equals;
    }

    // XORs a slice of encodedChars with the key scaled by position and with magic
    private static String decodeString(int length, char magic, int offset) {
        opaqueState = (flowCounter + 83)%128;
        int parity = (flowCounter + 83)%2;
        char[] temp = new char[length];
        opaqueState = (flowCounter + 79)%128;
        int nextParity = (flowCounter + 79)%2;
        for (int i = 0; i < length; i++) {
            temp[i] = (char) (encodedChars[offset + i] ^ (xorKey * i) ^ magic);
        }
        return new String(temp);
    }
    private static char[] encodedChars = {};
}
