package com.branevel.core.util;

import com.cipher.grid.PlayfairGrid;
import com.branevel.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class SerializeUtility<T> implements ISerialize<T>
{
    private static int counter = 1;
    private static int flowState;
    private static char[] alphabet;
    private static char key;

    private static String decodeText(String str, byte number, int length) {
        final int state = counter + 43;
        flowState = state % 128;
        final char[] encodedChars = str != null ? str.toCharArray() : null;
        final char[] alphabet = SerializeUtility.alphabet;
        final char key = SerializeUtility.key;
        final char[] array = new char[length];
        int i = 0;
        if (length % 2 != 0) {
            length--;
            array[length] = (char)(encodedChars[length] - number);
        }
        if (length > 1) {
            // Characters are decoded in pairs through the lookup grid
            for (; i < length; i += 2) {
                final char first = encodedChars[i];
                final int n2 = i + 1;
                final char second = encodedChars[n2];
                if (first != second) {
                    final int row1 = PlayfairGrid.rowOf(first, key);
                    final int column1 = PlayfairGrid.columnOf(first, key);
                    final int row2 = PlayfairGrid.rowOf(second, key);
                    final int column2 = PlayfairGrid.columnOf(second, key);
                    if (column1 == column2) {
                        final int shifted1 = PlayfairGrid.shift(row1, key);
                        final int shifted2 = PlayfairGrid.shift(row2, key);
                        final int index1 = PlayfairGrid.cellIndex(shifted1, column1, key);
                        final int index2 = PlayfairGrid.cellIndex(shifted2, column2, key);
                        array[i] = alphabet[index1];
                        array[n2] = alphabet[index2];
                    }
                    else if (row1 == row2) {
                        final int branchState = counter + 95;
                        flowState = branchState % 128;
                        final int shifted1 = PlayfairGrid.shift(column1, key);
                        final int shifted2 = PlayfairGrid.shift(column2, key);
                        final int index1 = PlayfairGrid.cellIndex(row1, shifted1, key);
                        final int index2 = PlayfairGrid.cellIndex(row2, shifted2, key);
                        array[i] = alphabet[index1];
                        array[n2] = alphabet[index2];
                        final int nextState = flowState + 21;
                        counter = nextState % 128;
                    }
                    else {
                        final int index1 = PlayfairGrid.cellIndex(row1, column2, key);
                        final int index2 = PlayfairGrid.cellIndex(row2, column1, key);
                        array[i] = alphabet[index1];
                        array[n2] = alphabet[index2];
                    }
                }
                else {
                    final int branchState = counter + 91;
                    flowState = branchState % 128;
                    if (branchState % 2 != 0) {
                        array[i] = (char)(first - number);
                        array[i / 0] = (char)(second * number);
                    }
                    else {
                        array[i] = (char)(first - number);
                        array[n2] = (char)(second - number);
                    }
                }
            }
        }
        return new String(array);
    }

    static {
        initTables();
        new Logger();
        final int state = counter + 21;
        flowState = state % 128;
        if (state % 2 != 0) {
            int failure = 43 / 0;
        }
    }

    static void initTables() {
        SerializeUtility.alphabet = new char[] {};
        SerializeUtility.key = '\u0006';
    }

    @Override
    public byte[] toBytes(final T t) {
        final int state = flowState + 35;
        counter = state % 128;
        if (state % 2 == 0) {
            ((Object) null).hashCode();
        }
        if (t == null) {
            throw new NullPointerException(decodeText("", (byte)44, 20).intern());
        }
        ObjectOutputStream objectOutputStream = null;
        byte[] array;
        try {
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(t);
                objectOutputStream.flush();
                byteArrayOutputStream.flush();
                array = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex) {
                decodeText("", (byte)119, 45).intern();
                throw new SerializeException(ex);
            }
        }
        catch (Throwable error) {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                }
                catch (Throwable t2) {
                    decodeText("", (byte)84, 49).intern();
                }
            }
            throw error;
        }
        try {
            objectOutputStream.close();
        }
        catch (Throwable t3) {
            decodeText("", (byte)84, 49).intern();
            return array;
        }
        final int nextState = counter + 23;
        flowState = nextState % 128;
        return array;
    }

    @Override
    public T fromBytes(final byte[] array) {
        final int state = counter + 51;
        flowState = state % 128;
        if (array == null) {
            throw new NullPointerException(decodeText("", (byte)27, 26).intern());
        }
        ObjectInputStream objectInputStream = null;
        Object object;
        try {
            try {
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(array));
                object = objectInputStream.readObject();
            }
            catch (OptionalDataException ex) {
                decodeText("", (byte)54, 49).intern();
                throw new SerializeException(ex);
            }
            catch (StreamCorruptedException ex) {
                decodeText("", (byte)54, 49).intern();
                throw new SerializeException(ex);
            }
            catch (IOException ex) {
                decodeText("", (byte)54, 49).intern();
                throw new SerializeException(ex);
            }
            catch (ClassNotFoundException ex) {
                decodeText("", (byte)54, 49).intern();
                throw new SerializeException(ex);
            }
        }
        catch (Throwable error) {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                }
                catch (Throwable t7) {
                    decodeText("", (byte)84, 49).intern();
                    throw error;
                }
                final int nextState = flowState + 39;
                counter = nextState % 128;
            }
            throw error;
        }
        try {
            objectInputStream.close();
        }
        catch (Throwable t) {
            decodeText("", (byte)84, 49).intern();
        }
        return (T)object;
    }
}
