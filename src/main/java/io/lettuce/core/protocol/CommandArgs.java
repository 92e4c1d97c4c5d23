/*
 * Holds the arguments of a Redis command and turns them into short trace text through two
 * formatters: argsToSqlString gives the command name followed by its keys, and argsToParamString
 * gives a list of quoted values. Both walk a given collection up to a count set in WeaveConf and
 * pick out KeyArgument or ValueArgument entries. Each entry is rendered either by reading it back
 * as a Java-serialized object through WeaveConf.newObjectInputStream or by re-encoding it with its
 * own codec and decoding the bytes with StringCodec. The text is trimmed by
 * WeaveConf.cutRedisParam, and conversion errors go to WeaveConf.logLettuceException instead of
 * being thrown.
 */
package io.lettuce.core.protocol;

import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.internal.LettuceStrings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce6_2.WeaveConf;
import valvadex.util.StringUtil;

/**
 * Wrapper for command arguments.
 * 
 * @param <K> Key type.
 * @param <V> Value type.
 */
@Weaving
public class CommandArgs<K, V> {

    /**
     * Arguments in the order they were added; the initial capacity of 10 only sizes the backing
     * array and does not limit how many are kept.
     */
    final List<SingularArgument> singularArguments = new ArrayList<SingularArgument>(10);

    /**
     * Builds a Stringified view of the command arguments joined by empty space.
     *
     * @return Stringified view of this {@code CommandArgs} object
     */
    public String toCommandString() {
        return LettuceStrings.collectionToDelimitedString(singularArguments, " ", "", "");
    }

    /**
     * Returns the list itself, not a copy, so changes the caller makes show up in this object.
     */
    public List<SingularArgument> getWeaveSingularArguments() {
        return singularArguments;
    }

    /**
     * Common base type that lets the formatters tell key and value arguments apart with
     * instanceof.
     */
    @Weaving
    abstract static class SingularArgument {
    }

    @Weaving
    static class KeyArgument<K, V> extends SingularArgument {
        /**
         * Read by argsToSqlString; with a ByteArrayCodec only a byte[] key yields text, and a key
         * of any other type adds nothing.
         */
        K key;
        RedisCodec<K, V> codec;
    }

    @Weaving
    static class ValueArgument<K, V> extends SingularArgument {
        /**
         * Read by argsToParamString; the codec next to it turns this value back into bytes before
         * StringCodec decodes them as text.
         */
        V val;
        RedisCodec<K, V> codec;
    }

    /**
     * Renders up to trace_redis_lettuce_param_count entries of args as quoted text, each followed
     * by separator, so a trailing separator remains: values a and b with separator "," give
     * "a","b",. Key arguments and other entries add nothing but still use up the count. Null or
     * empty args give an empty string.
     */
    public String argsToParamString(Collection<?> args, String separator) {
        if(args == null || args.isEmpty())
            return "";

        Iterator<?> iterator = args.iterator();
        int count = 0;
        Object obj = null;
        StringBuilder paramNm = new StringBuilder();

        while (iterator.hasNext()) {
            obj = iterator.next();

            // count is checked before it grows: with a limit of 5, entries 0 to 4 are examined and
            // the sixth ends the loop.
            if(count++ >= WeaveConf.trace_redis_lettuce_param_count){
                break;
            }

            if(obj instanceof ValueArgument){
                ValueArgument arg = (ValueArgument)obj;

                // Under a ByteArrayCodec only byte[] values are rendered; the bytes may hold a
                // Java-serialized object, so that reading is tried before plain text.
                if (arg.codec instanceof ByteArrayCodec) {
                    if (arg.val instanceof byte[]) {
                        byte[] val = (byte[]) arg.val;
                        boolean isJavaSeralization = false;
                        ObjectInputStream ois = null;
                        // A valid stream header marks the bytes as Java-serialized
                        try {
                            ois = new ObjectInputStream(new ByteArrayInputStream(val));
                            isJavaSeralization = true;
                        } catch (StreamCorruptedException e) {

                        } catch (IOException e) {

                        }
                        // The probe above only read the stream header; the object itself is read
                        // through the filtered stream, so classes outside WeaveConf's list are
                        // refused.
                        if (isJavaSeralization == true) {
                            try {
                                ois = WeaveConf.newObjectInputStream(val);
                                // A refused class throws InvalidClassException, caught below as an
                                // IOException; the flag stays true, so the text fallback is
                                // skipped and this value adds nothing.
                                Object serializedObj = ois.readObject();


                                if (serializedObj != null) {
                                    String valStr = serializedObj.toString();
                                    valStr = WeaveConf.cutRedisParam(valStr);
                                    if(valStr.indexOf("@") > -1){
                                        valStr = StringUtil.cutOut(valStr, "@");
                                    }
                                    paramNm.append("\"").append(valStr).append("\"").append(separator);
                                }
                                isJavaSeralization = true;
                            } catch (IOException e) {
                                WeaveConf.logLettuceException("val", e);
                            } catch (ClassNotFoundException e) {
                                WeaveConf.logLettuceException("val", e);
                            } catch (Throwable e) {
                                WeaveConf.logLettuceException("val", e);
                            }
                        }
                        // Reached only when the header probe failed, meaning the bytes are not a
                        // Java stream; they are then read as plain text.
                        if (isJavaSeralization == false) {
                            try {
                                StringCodec strCodec = new StringCodec();
                                String val2 = strCodec.decodeValue(arg.codec.encodeValue(arg.val));
                                // Null or empty text adds nothing, not even a separator.
                                if (val2 != null && val2.length() > 0) {
                                    val2 = WeaveConf.cutRedisParam(val2);
                                    paramNm.append("\"").append(val2).append("\"").append(separator);
                                }
                            } catch (Throwable t) {
                                WeaveConf.logLettuceException("val",t);
                            }

                        }
                    }
                } else {
                    // Any other codec: encodeValue gives the stored bytes, which StringCodec reads
                    // back as text; a codec error is logged and the value skipped.
                    try {
                        StringCodec strCodec = new StringCodec();
                        String val2 = strCodec.decodeValue(arg.codec.encodeValue(arg.val));
                        if (val2 != null && val2.length() > 0) {
                            val2 = WeaveConf.cutRedisParam(val2);
                            paramNm.append("\"").append(val2).append("\"").append(separator);
                        }
                    } catch (Throwable t) {
                        WeaveConf.logLettuceException("val",t);
                    }
                }
            }

        }
        return paramNm.toString();
    }

    /**
     * Builds method and separator, then up to trace_redis_lettuce_key_count keys each followed by
     * separator: method GET, separator " " and key k1 give "GET k1 ". Keys are not quoted, unlike
     * values. Null or empty args return method alone, without a separator.
     */
    public String argsToSqlString(Collection<?> args, String separator, String method) {
        if(args == null || args.isEmpty())
            return method;

        StringBuilder sb = new StringBuilder();

        Iterator<?> iterator = args.iterator();
        int count = 0;
        Object obj = null;
        StringBuilder keyNm = new StringBuilder();
        sb.append(method).append(separator);

        while (iterator.hasNext()) {
            obj = iterator.next();

            // The limit counts every entry, not only keys, so value arguments placed early use up
            // slots.
            if(count++ >= WeaveConf.trace_redis_lettuce_key_count){
                break;
            }

            if(obj instanceof KeyArgument){
                KeyArgument arg = (KeyArgument)obj;

                // Same choice as for values: byte[] keys under a ByteArrayCodec are tried as
                // Java-serialized objects first, other codecs go straight to text.
                if (arg.codec instanceof ByteArrayCodec) {
                    if (arg.key instanceof byte[]) {
                        byte[] key = (byte[]) arg.key;
                        boolean isJavaSeralization = false;
                        ObjectInputStream ois = null;
                        // A valid stream header marks the bytes as Java-serialized
                        try {
                            ois = new ObjectInputStream(new ByteArrayInputStream(key));
                            isJavaSeralization = true;
                        } catch (StreamCorruptedException e) {

                        } catch (IOException e) {

                        }
                        if (isJavaSeralization == true) {
                            try {
                                ois = WeaveConf.newObjectInputStream(key);
                                // A refused class or unreadable stream is logged and the key
                                // skipped; the flag stays true, so no text fallback follows.
                                Object serializedObj = ois.readObject();

                                if (serializedObj != null) {
                                    String keyStr = serializedObj.toString();
                                    keyNm.append(WeaveConf.cutRedisParam(keyStr)).append(separator);
                                }
                                isJavaSeralization = true;
                            } catch (IOException e) {
                                WeaveConf.logLettuceException("key", e);
                            } catch (ClassNotFoundException e) {
                                WeaveConf.logLettuceException("key", e);
                            } catch (Throwable e) {
                                WeaveConf.logLettuceException("key", e);
                            }
                        }
                        if (isJavaSeralization == false) {
                            try {
                                StringCodec strCodec = new StringCodec();
                                String key2 = strCodec.decodeValue(arg.codec.encodeValue(arg.key));
                                if (key2 != null && key2.length() > 0) {
                                    keyNm.append(WeaveConf.cutRedisParam(key2)).append(separator);
                                }
                            } catch (Throwable t) {
                                WeaveConf.logLettuceException("key",t);
                            }

                        }
                    }
                } else {
                    try {
                        StringCodec strCodec = new StringCodec();
                        String key2 = strCodec.decodeValue(arg.codec.encodeValue(arg.key));
                        if (key2 != null && key2.length() > 0) {
                            keyNm.append(WeaveConf.cutRedisParam(key2)).append(separator);
                        }
                    } catch (Throwable t) {
                        WeaveConf.logLettuceException("key",t);
                    }
                }
            }

        }

        // Keys are collected apart and appended after the command name once the loop ends.
        sb.append(keyNm);

        return sb.toString();
    }

    static int argsErrCnt = 30;

}
