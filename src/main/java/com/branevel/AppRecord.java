package com.branevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AppRecord implements ModuleDescriptor, Serializable {

    private static int stateIndex;
    private static int stateOffset;
    private static long xorKey;
    private static char[] keyChars;
    private static final List tags;
    private static final Filter<String> nameValidator;
    private String packageName;
    private String label;
    private String url;
    private long startMillis;
    private long endMillis;
    private boolean sticky;
    private boolean paused;
    private boolean enabled;
    private boolean exported;
    private boolean hidden;

    static {
        initKeys();
        stateIndex = 1;
        tags = new ArrayList(0);
        nameValidator = new PatternMatcher();
        stateOffset = (stateIndex + 125) % 128;
        if ((stateIndex + 125) % 2 != 0) {
            int trap = 8 / 0;
        }
    }

    AppRecord(String packageName, String label, String url, long startMillis, long endMillis, boolean sticky, boolean exported, boolean hidden) {
        if (packageName == null) {
            throw new NullPointerException(decodeString('\u0000', 26, 0).intern());
        }
        if (nameValidator.accepts(packageName)) {
            this.packageName = packageName;
            this.label = label == null ? "" : label;
            this.url = url == null ? "" : url;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.sticky = sticky;
            this.paused = false;
            this.enabled = true;
            this.exported = exported;
            this.hidden = hidden;
            return;
        }
        throw new IllegalArgumentException(decodeString('\u0000', 26, 26).intern() + packageName);
    }

    public final void setEnabled(boolean enabled) {
        stateOffset = (stateIndex + 69) % 128;
        if ((stateIndex + 69) % 2 == 0) {
        }
        this.enabled = enabled;
        stateOffset = (stateIndex + 111) % 128;
        if ((stateIndex + 111) % 2 == 0) {
        }
    }

    @Override
    public final String getPackage() {
        stateIndex = (stateOffset + 1) % 128;
        if ((stateOffset + 1) % 2 != 0) {
            return this.packageName;
        }
        String packageName = this.packageName;
        ((AppRecord) null).superHashCode();
        return packageName;
    }

    @Override
    public final String getAppId() {
        stateIndex = (stateOffset + 67) % 128;
        if ((stateOffset + 67) % 2 != 0) {
        }
        String url = this.url;
        stateOffset = (stateIndex + 47) % 128;
        if ((stateIndex + 47) % 2 == 0) {
            return url;
        }
        Object[] array = null;
        int length = array.length;
        return url;
    }

    @Override
    public final long getStartTime() {
        stateOffset = (stateIndex + 43) % 128;
        if ((stateIndex + 43) % 2 != 0) {
        }
        long startMillis = this.startMillis;
        stateOffset = (stateIndex + 45) % 128;
        if ((stateIndex + 45) % 2 == 0) {
        }
        return startMillis;
    }

    @Override
    public final long getEndTime() {
        stateOffset = (stateIndex + 101) % 128;
        if ((stateIndex + 101) % 2 != 0) {
        }
        long endMillis = this.endMillis;
        int i = (stateOffset + 105) % 128;
        stateIndex = i;
        if (i % 2 == 0) {
            int trap = 64 / 0;
        }
        return endMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(this != obj)) {
            stateIndex = (stateOffset + 9) % 128;
            if ((stateOffset + 9) % 2 == 0) {
            }
            return true;
        } else if (obj == null) {
            return false;
        } else {
            stateIndex = (stateOffset + 73) % 128;
            if ((stateOffset + 73) % 2 != 0) {
                if (getClass() != obj.getClass()) {
                    return false;
                }
            } else {
                Class<?> ownClass = getClass();
                Class<?> otherClass = obj.getClass();
                Object[] array = null;
                int length = array.length;
                if (ownClass != otherClass) {
                    return false;
                }
            }
            AppRecord appRecord = (AppRecord) obj;
            if (this.startMillis != appRecord.startMillis) {
                return false;
            }
            if (this.endMillis != appRecord.endMillis) {
                return false;
            }
            if (!(this.sticky != appRecord.sticky)) {
                if (this.paused != appRecord.paused) {
                    return false;
                }
                if (this.exported != appRecord.exported) {
                    return false;
                }
                if (this.hidden != appRecord.hidden) {
                    return false;
                }
                String name = this.packageName;
                if (name != null ? !name.equals(appRecord.packageName) : appRecord.packageName != null) {
                    return false;
                }
                boolean labelsMatch;
                if (this.label != null) {
                    stateIndex = (stateOffset + 1) % 128;
                    if ((stateOffset + 1) % 2 != 0) {
                    }
                    labelsMatch = this.label.equals(appRecord.label);
                } else {
                    labelsMatch = appRecord.label == null;
                }
                if (!labelsMatch) {
                    stateIndex = (stateOffset + 89) % 128;
                    if ((stateOffset + 89) % 2 != 0) {
                        return false;
                    }
                    ((AppRecord) null).superHashCode();
                    return false;
                }
                if (this.url != null ? !this.url.equals(appRecord.url) : appRecord.url != null) {
                    return false;
                }
                return true;
            }
            stateIndex = (stateOffset + 107) % 128;
            if ((stateOffset + 107) % 2 != 0) {
            }
            return false;
        }
    }

    @Override
    public final int hashCode() {
        String name = this.packageName;
        int hashCode;
        if (name != null) {
            stateOffset = (stateIndex + 73) % 128;
            if ((stateIndex + 73) % 2 == 0) {
                hashCode = name.hashCode();
            } else {
                hashCode = this.packageName.hashCode();
                ((AppRecord) null).superHashCode();
            }
        } else {
            hashCode = 0;
        }
        int packageHash = hashCode * 31;
        int labelHash;
        if (this.label != null) {
            stateOffset = (stateIndex + 13) % 128;
            if ((stateIndex + 13) % 2 != 0) {
            }
            labelHash = this.label.hashCode();
        } else {
            labelHash = 0;
        }
        int withLabel = labelHash + packageHash;
        String url = this.url;
        int withUrl = (withLabel * 31) + (url != null ? url.hashCode() : 0);
        long start = this.startMillis;
        long end = this.endMillis;
        int withTimes = (((withUrl * 31) + ((int) (start ^ (start >>> 32)))) * 31) + ((int) (end ^ (end >>> 32)));
        int withSticky = ((withTimes * 31) + (this.sticky ? 1 : 0)) * 31;
        int pausedHash = 0;
        if (this.paused) {
            stateOffset = (stateIndex + 97) % 128;
            if ((stateIndex + 97) % 2 == 0) {
            }
            pausedHash = 1;
        }
        int withPaused = (withSticky + pausedHash) * 31;
        int enabledHash = 0;
        if (this.enabled) {
            stateOffset = (stateIndex + 29) % 128;
            enabledHash = (stateIndex + 29) % 2 != 0 ? 0 : 1;
        }
        return withPaused + enabledHash;
    }

    @Override
    public final Map<String, Object> asMap() {
        HashMap hashMap = new HashMap();
        hashMap.put(decodeString('\u0000', 9, 52).intern(), this.label);
        hashMap.put(decodeString('\ua754', 3, 61).intern(), this.packageName);
        hashMap.put(decodeString('\u8af5', 1, 64).intern(), this.url);
        hashMap.put(decodeString('\u0000', 4, 65).intern(), Boolean.valueOf(this.paused));
        hashMap.put(decodeString('\u0eda', 6, 69).intern(), Long.valueOf(this.startMillis));
        hashMap.put(decodeString('\u853c', 6, 75).intern(), Long.valueOf(this.endMillis));
        hashMap.put(decodeString('\u0000', 6, 81).intern(), Boolean.valueOf(this.sticky));
        hashMap.put(decodeString('\u8872', 11, 87).intern(), tags);
        String enabledKey = decodeString('\u0000', 2, 98).intern();
        int enabledFlag;
        if (!this.enabled) {
            enabledFlag = 0;
        } else {
            stateOffset = (stateIndex + 19) % 128;
            if ((stateIndex + 19) % 2 == 0) {
            }
            enabledFlag = 1;
        }
        hashMap.put(enabledKey, enabledFlag);
        if (this.hidden) {
            stateOffset = (stateIndex + 125) % 128;
            hashMap.put((((stateIndex + 125) % 2 != 0 ? 'K' : 'I') != 'K' ? decodeString('\uc443', 2, 100) : decodeString('\uc443', 5, 80)).intern(), 1);
        }
        if (this.exported) {
            hashMap.put(decodeString('\u0000', 2, 102).intern(), 1);
        }
        stateIndex = (stateOffset + 99) % 128;
        if ((stateOffset + 99) % 2 != 0) {
        }
        return hashMap;
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        stateIndex = (stateOffset + 103) % 128;
        if ((stateOffset + 103) % 2 != 0) {
        }
        objectOutputStream.writeObject(this.packageName);
        objectOutputStream.writeObject(this.label);
        objectOutputStream.writeObject(this.url);
        objectOutputStream.writeLong(this.startMillis);
        objectOutputStream.writeLong(this.endMillis);
        objectOutputStream.writeBoolean(this.sticky);
        objectOutputStream.writeBoolean(this.paused);
        objectOutputStream.writeBoolean(this.enabled);
        objectOutputStream.writeBoolean(this.exported);
        objectOutputStream.writeBoolean(this.hidden);
        stateOffset = (stateIndex + 47) % 128;
        if ((stateIndex + 47) % 2 != 0) {
        }
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        stateIndex = (stateOffset + 21) % 128;
        int parity = (stateOffset + 21) % 2;
        this.packageName = (String) objectInputStream.readObject();
        this.label = (String) objectInputStream.readObject();
        this.url = (String) objectInputStream.readObject();
        this.startMillis = objectInputStream.readLong();
        this.endMillis = objectInputStream.readLong();
        this.sticky = objectInputStream.readBoolean();
        this.paused = objectInputStream.readBoolean();
        this.enabled = objectInputStream.readBoolean();
        this.exported = objectInputStream.readBoolean();
        this.hidden = objectInputStream.readBoolean();
        stateOffset = (stateIndex + 21) % 128;
        if ((stateIndex + 21) % 2 != 0) {
            int trap = 58 / 0;
        }
    }

    // XOR-decodes a slice of the shared key table into a string.
    private static String decodeString(char key, int length, int offset) {
        stateIndex = (stateOffset + 67) % 128;
        int parity = (stateOffset + 67) % 2;
        char[] chars = new char[length];
        int k = 0;
        stateIndex = (stateOffset + 73) % 128;
        int nextParity = (stateOffset + 73) % 2;
        while ((k < length ? '-' : '6') == 45) {
            chars[k] = (char) ((key ^ (k * AppRecord.xorKey)) ^ AppRecord.keyChars[offset + k]);
            k++;
        }
        return new String(chars);
    }

    static void initKeys() {
        AppRecord.xorKey = 4816456328535383548L;
        AppRecord.keyChars = new char[]{};
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
