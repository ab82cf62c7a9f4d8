package com.melnodor.sb.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.DataTypeUtil;
import com.melnodor.sb.runtime.dtm.DtmLinkedList;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.StringManipulator;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Utility to support evaluation of SB expressions.
 */
public final class EvalUtil {

    /**
     * Handles runtime string conversions and comparisons.
     */
    private static final StringManipulator sms = StringManipulator.getManipulator();
    /**
     * Timestamp that checkZero(String, Timestamp) treats as a zero divisor; it compares with
     * equals, so only this exact value is rejected.
     */
    private static final Timestamp TIMESTAMP_ZERO = Timestamp.msecs(1,0);

    static final String DIVIDE_BY_ZERO = Messages.getString("EvalUtil.DivideByZeroException"); //$NON-NLS-1$
    static final String MODULO_BY_ZERO = Messages.getString("EvalUtil.ModuloByZeroException"); //$NON-NLS-1$

    /**
     * Converts a whole byte array to a string; null stays null.
     */
    public static final String bytesToString(byte[] b) {
        return (b == null ? null
                          : sms.bytesToString(b, 0, b.length));
    }

    /**
     * Convert bytes to a string but using a long to encode offset and length.
     */
    public static final String bytesToString(byte[] b, long offlen) {
        return sms.bytesToString(b, offlen);
    }

    @PureFunction
    public static ByteArrayView toBlob(String str) {
       return ByteArrayView.makeView(sms.stringToBytes(str));
    }

    /**
     * Converts <code>len</code> bytes of a byte buffer, starting at
     * <code>off</code>, to a String.
     */
    public static final String bytesToString(byte[] b, int off, int len) {
        return sms.bytesToString(b, off, len);
    }

    @PureFunction
    public static final boolean castToBool(String b) throws EvalException {
        // Matching ignores case, so "TRUE" and "False" are accepted. Surrounding spaces are not
        // trimmed, and null fails both tests and reaches the exception.
        if ("true".equalsIgnoreCase(b)) {
            return true;
        }
        if ("false".equalsIgnoreCase(b)) {
            return false;
        }
        throw new EvalException(Msg.format(Messages.getString("EvalUtil.InvalidBoolStringException"), b));
    }

    @PureFunction
    public static final double castToDouble(String s) throws EvalException {
        try {
            // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3", and
            // ignores leading and trailing whitespace.
            return Double.parseDouble(s);
        }
        catch (NumberFormatException ex) {
        }
        // Reached only after a NumberFormatException; the cause is not attached to the
        // EvalException.
        throw new EvalException(Msg.format(Messages.getString("EvalUtil.InvalidDoubleStringException"), s));
    }

    @PureFunction
    public static final int castToInt(String s) throws EvalException {
        try {
            // Out-of-range text such as "2147483648" fails here like malformed text. parseInt
            // reports null as a NumberFormatException, so null also ends as an EvalException.
            return Integer.parseInt(s);
        }
        catch (NumberFormatException ex) {
            throw new EvalException(Msg.format(Messages.getString("EvalUtil.InvalidIntStringException"), s));
        }
    }

    @PureFunction
    public static final long castToLong(String s) throws EvalException {
        try {
            // As with castToInt, values beyond the long range are reported the same way as
            // malformed text.
            return Long.parseLong(s);
        }
        catch (NumberFormatException ex) {
            throw new EvalException(Msg.format(Messages.getString("EvalUtil.InvalidLongStringException"), s));
        }
    }

    public static int compare(byte[] a, byte[] b) {
        // Both arrays must be non-null; use compareNullable when either may be null.
        return compare(a, 0, a.length, b, 0, b.length);
    }

    /**
     * Null sorts before every non-null array, and two nulls compare equal.
     */
    public static int compareNullable(byte[] a, byte[] b) {
        if (a == null)
            return b == null ? 0 : -1;
        return b == null ? 1 : compare(a, b);
    }

    /**
     * Compare two runtime strings in generated code.
     *
     * @param a
     *            an array of UTF-8 bytes
     * @param aOffset
     *            the offset into a of the first byte to compare, or 0 to start
     *            from the beginning of a
     * @param aLength
     *            the number of bytes from a to compare, or a.length to compare
     *            all bytes in a
     * @param b
     *            an array of UTF-8 bytes
     * @param bOffset
     *            the offset into b of the first byte to compare, or 0 to start
     *            from the beginning of b
     * @param bLength
     *            the number of bytes from b to compare, or b.length to compare
     *            all bytes in b
     * @return <0 for a < b, 0 for a == b, >0 for a > b
     */
    public static int compare(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
        return sms.compare(a, aOffset, aLength, b, bOffset, bLength);
    }

    public static double div(double a, double b) throws EvalException {
        // Rejects both 0.0 and -0.0, since -0.0 == 0.0 holds. A NaN divisor passes and yields NaN.
        checkZero(DIVIDE_BY_ZERO, b);
        return a/b;
    }

    public static double sqr(double num) {
        return num*num;
    }

    public static int div(int a, int b) throws EvalException {
        // Only exact zero is rejected; Integer.MIN_VALUE / -1 overflows and returns
        // Integer.MIN_VALUE without error.
        checkZero(DIVIDE_BY_ZERO, b);
        return a / b;
    }

    public static int hashCode(byte[] b) {
        if (b == null)
            return 0;
        // The hash starts at 0, so null and an empty array both hash to 0. Bytes are signed: {1,
        // 2} gives 31*1 + 2 = 33, while {-1} gives -1.
        int hash = 0;
        for (int i = 0; i < b.length; i++) {
            hash = 31 * hash + b[i];
        }
        return hash;
    }

    /**
     * Hashes b[off] through b[off+len-1] the same way as hashCode(byte[]), so a range covering the
     * whole array matches the whole-array hash. off and len are not checked.
     */
    public static int hashCode(byte[] b,int off, int len) {
        if(b==null)
            return 0;
        int hash = 0;
        for(int i=0;i<len;i++)
            hash = 31 * hash + b[off+i];
        return hash;
    }

    public static int graphemeLength(byte[] s, int offset, int length) {
        return sms.graphemeLength(s, offset, length);
    }

    public static int graphemeIndexToByteOffset(byte[] s, int offset, int length, int grphIndex) throws EvalException {
        return sms.graphemeIndexToByteOffset(s, offset, length, grphIndex);
    }

    public static long graphemeOffLenToByteOffLen(byte[] s, long strOffLen, long grphOffLen) throws EvalException{
        return sms.graphemeOffLenToByteOffLen(s, strOffLen, grphOffLen);
    }

    public static long graphemeOffLenToByteOffLen(byte[] s, int strOffset, int strLength, int grphOffset, int grphLength) throws EvalException {
        return sms.graphemeOffLenToByteOffLen(s, strOffset, strLength, grphOffset, grphLength);
    }

    public static int indexOfGraphemes(byte[] haystack, int hoff, int hlen, byte[]  needle, int noff, int nlen, int fromIndex) throws EvalException {
        return sms.indexOfGraphemes(haystack, hoff, hlen, needle, noff, nlen, fromIndex);

    }

    public static int lastIndexOfGraphemes(byte[] haystack, int hoff, int hlen, byte[]  needle, int noff, int nlen, int fromIndex) throws EvalException {
        return sms.lastIndexOfGraphemes(haystack, hoff, hlen, needle, noff, nlen, fromIndex);

    }


    public static double mod(double a, double b) throws EvalException {
        // A -0.0 divisor is rejected too. The result takes the sign of the dividend: -7.0 % 3.0 is
        // -1.0.
        checkZero(MODULO_BY_ZERO, b);
        return a%b;
    }

    public static int mod(int a, int b) throws EvalException {
        checkZero(MODULO_BY_ZERO, b);
        // The sign follows the dividend: -7 % 3 is -1 and 7 % -3 is 1.
        return a % b;
    }

    public static double secureRandom() throws EvalException{
        try {
            // If the JVM offers no SHA1PRNG provider, the NoSuchAlgorithmException is turned into
            // an EvalException.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            return sr.nextDouble();
        } catch (NoSuchAlgorithmException e) {
            throw new EvalException(Messages.getString("EvalUtil.SystemProperty.InvalidAlgorithmException"));
        }
    }

    public static int randomInt(int rangeMax) {
        // Math.random() lies in [0, 1), so rangeMax 10 gives 0 through 9, and rangeMax 0 always
        // gives 0.
        return (int)Math.floor(Math.random() * rangeMax);
    }

    public static double gaussianRandom(double mean, double stdev) {
        Random rand = new Random();
        // nextGaussian has mean 0 and deviation 1; scaling by stdev and then adding mean gives the
        // requested distribution.
        return (rand.nextGaussian() * stdev + mean);
    }

    /**
     * Like {@link #stringToBytes(CharSequence)} but build a {@link ByteArrayView} instead.
     */
    public static final ByteArrayView stringToByteArrayView(String s) {

        return ByteArrayView.makeView(stringToBytes(s));
    }


    /**
     * Converts a string into a byte buffer.
     */
    public static final byte[] stringToBytes(CharSequence s) {
        return sms.stringToBytes(s);
    }

    public static final byte[] stringToBytes(String s, int maxLength){
        // The limit counts UTF-16 chars, not bytes: "abcdef" with 3 keeps "abc". A negative
        // maxLength makes substring throw.
        return s != null ? stringToBytes(s.substring(0, Math.min(maxLength, s.length()))) : null;
    }

    /**
     * Creates a substring of the given byte array from the given start index
     * to to given length.
     *
     * @param b, <code>byte[]</code> the byte array on which to create the substring.
     * @param off, <code>int</code> the index into <code>b</code> at which to begin the subarray.
     * @param len, <code>int</code> the length of the the subarray.
     * @return the subarray.
     * @throws EvalException, if <code>off</code> or <code>len</code> is negative or
     *      the range they express is outside the bounds of the array <code>b</code>.
     */
    public static byte[] substr(byte[] b, int off, int len) throws EvalException {
        // Always returns a fresh copy, even when the range covers all of b. With b.length 5 and
        // off 2, len 3 is accepted and len 4 is rejected.
        if (off < 0)
            throw new EvalException(Messages.getString("EvalUtil.Substr.NegativeStartArgumentException"));
        if (len < 0)
            throw new EvalException(Messages.getString("EvalUtil.Substr.NegativeLengthArgumentException"));
        if (off + len > b.length)
            throw new EvalException(Msg.format(Messages.getString("EvalUtil.Substr.InvalidRangeException"), //$NON-NLS-1$
                                               Integer.toString(len), Integer.toString(off), Integer.toString(b.length)));
        byte[] out = new byte[len];
        System.arraycopy(b, off, out, 0, len);
        return out;
    }

    /**
     * Returns the value of the system property named by the key <code>key</code>.  If the key
     * is not set and a default is not provided a Java null string is returned.
     * @param key <code>String</code> the property key.
     * @return the value of the system property associated with the key or the Java null string
     *      if the key is not set and a default is not provided.
     * @throws <code>EvalException</code>, if the key is null or empty.
     */
    public static String systemProperty(String key) throws EvalException {
        return systemProperty(key, null);
    }

    /**
     * Returns the value of the system property named by the key <code>key</code>.  If the key
     * is not set the User provided default is returned.
     * @param key <code>String</code> the property key.
     * @param def <code>String</code> the default value to return if the key is not set.
     * @return the value of the system property associated with the key or the default
     *        <code>def</code> if the named key is not set.
     * @throws <code>EvalException</code>, if the key is null or empty.
     */
    public static String systemProperty(String key, String def) throws EvalException {
        // Null and empty keys are reported as EvalException here, instead of the
        // NullPointerException or IllegalArgumentException System.getProperty would throw.
        if (key == null) throw new EvalException("systemProperty: key is null");
        else if(key.isEmpty()) throw new EvalException("systemProperty: key is empty");

        return System.getProperty(key, def);
    }

    /**
     * Returns the value of the system environment named by the key <code>key</code>.  If the key
     * is not set <code>null</code> is returned.
     * @param key <code>String</code> the property key.
     * @return the value of the system property associated with the key or the Java null string
     *      if the key is not set.
     * @throws <code>EvalException</code>, if the key is null or empty.
     */
    public static String systemEnv(String key) throws EvalException {
        return systemEnv(key, null);
    }

    /**
     * Returns the value of the system environment named by the key <code>key</code>.  If the key
     * is not set <code>defaultValue</code> is returned.
     * @param key <code>String</code> the property key.
     * @return the value of the system property associated with the key or the default value if the key is not set.
     * @throws <code>EvalException</code>, if the key is null or empty.
     */
    public static String systemEnv(String key, String defaultValue) throws EvalException {
        // Checked before the lookup so that both bad keys surface as EvalException.
        if(key == null) {
            throw new EvalException("systemEnv: key is null");
        }
        else if(key.isEmpty()) {
            throw new EvalException("systemEnv: key is empty");
        }

        // System.getenv() returns a null on a key miss
        String result = System.getenv(key);
        // A variable set to an empty string is returned as is; only an unset variable falls back
        // to defaultValue.
        return (result == null) ? defaultValue : result;
    }

    // boxing helper
    public static final Boolean wrap(boolean b) {
        return Boolean.valueOf(b);
    }

    // boxing helper
    public static final Byte wrap(byte b) {
        return Byte.valueOf(b);
    }

    // boxing helper
    public static final Character wrap(char c) {
        return Character.valueOf(c);
    }

    // boxing helper
    public static final Double wrap(double d) {
        return Double.valueOf(d);
    }

    // boxing helper
    public static final Float wrap(float f) {
        return Float.valueOf(f);
    }

    // boxing helper
    public static final Integer wrap(int i) {
        return Integer.valueOf(i);
    }

    // boxing helper
    public static final Long wrap(long l) {
        return Long.valueOf(l);
    }

    // replaces byte[] entries (also in nested lists) with strings, in place
    public static final <T> List<T> wrap(List<T> list) {

        // Changes the list in place, so the list must support set(). Nested lists are rewritten
        // recursively and the same list object is returned; afterwards it holds Strings where it
        // held byte[], whatever its declared element type.
        for (int i = 0; i < list.size(); ++i) {

            T entry = list.get(i);

            if (entry instanceof List<?>) {
                // Casting to List<?> selects the List overload instead of the generic identity
                // wrap(T).
                @SuppressWarnings("unchecked")
                T wrappedEntry = (T)wrap((List<?>)entry);
                list.set(i, wrappedEntry);
            } else if (entry instanceof byte[]) {
                // The byte[] overload wins over wrap(T) because it is more specific. Null entries
                // fail both instanceof tests and stay null.
                @SuppressWarnings("unchecked")
                T wrappedEntry = (T)wrap((byte[])entry);
                list.set(i, wrappedEntry);
            }
        }

        return list;
    }

    // boxing helper
    public static final <T> T wrap(T o) {
        // Overloads are chosen at compile time, so this identity version runs whenever no more
        // specific overload matches the static type. A List or byte[] held in an Object variable
        // passes through unconverted.
        return o;
    }

    // boxing helper
    public static final Short wrap(short s) {
        return s;
    }

    // converts a byte array to a string; null stays null
    public static final String wrap(byte[] b) {
        return (b != null) ? EvalUtil.bytesToString(b) : null;
    }

    static void checkZero(String op, Timestamp t) throws EvalException {
        if(t.equals(TIMESTAMP_ZERO))
            throw new EvalException(op);
    }

    static void checkZero(String op, double d) throws EvalException {
        // Matches -0.0 as well; NaN is not treated as zero.
        if (d==0.0) throw new EvalException(op);
    }
    private static void checkZero(String op, int i) throws EvalException {
        if (i==0) throw new EvalException(op);
    }


    private static final double LOG10 = Math.log(10.0);

    @PureFunction
    public static final double log10(double d) {
        // Computes ln(d) / ln(10): log10(100) is about 2.0. Zero gives -Infinity and negatives
        // give NaN.
        return Math.log(d) / LOG10;
    }

    @PureFunction
    public static final int sign(double d) {
        // NaN fails both comparisons and yields 0, as do 0.0 and -0.0.
        return (d > 0.0) ? 1 : ((d < 0.0) ? -1 : 0);
    }

    @PureFunction
    public static final double cbrt(double d) {
        // Math.pow returns NaN for a negative base with a fractional exponent, so negatives are
        // handled by symmetry: cbrt(-8) is -pow(8, 1/3), about -2.0. The exponent only
        // approximates one third, so results can differ slightly from exact roots.
        return ((d < 0.0) ? -Math.pow(-d, 0.3333333333333333) : Math.pow(d, 0.3333333333333333));
    }

    /**
     * Throws an {@link EvalException} with the given message.
     * It is declared to return a boolean, which is never actually returned,
     * so that it can be used where an expression value is expected.
     */
    @PureFunction
    public static final boolean error(String error) throws EvalException {
        throw new EvalException(error);
    }

    @PureFunction
    public static boolean isNotNaN(double d) {
        return !Double.isNaN(d);
    }
    public static boolean msg(String b) {
        // Returns true so the call can sit inside a boolean expression.
        System.out.println(b);
        return true;
    }

    /**
     * Creates an array that has only the data represented by the offset-length.
     * @param array The raw memory already holding strings
     * @param offlen The offset and length encoded in a single word.
     * @return the copied range, or <code>array</code> itself if it already is exactly that range
     */
    public static byte[] toByteArray(byte[] array, long offlen) {
        int off = BitOps.offsetFromOffLen(offlen);
        int len = BitOps.lengthFromOffLen(offlen);

        return toByteArray(array, off, len);
    }

    /**
     * Creates an array that is only as long as the length indicates.
     * @param array
     * @param off The offset to start copying from.
     * @param len The length that needs to be copied out
     * @return the copied range, or <code>array</code> itself if it is null or already exactly that range
     */
    public static byte[] toByteArray(byte[] array, int off, int len) {
        // Returns the input itself, not a copy, when it already is exactly the range, so changes
        // to the result also reach the original. A null array is returned without looking at off
        // or len.
        if(array == null || (off == 0 && len == array.length))
            return array;

        byte[] newArray = new byte[len];
        System.arraycopy(array, off, newArray, 0, len);
        return newArray;
    }

    public static long assignStringValue(byte[] src, byte[] dest, int destoffset, long offlen) {
        // A null offlen copies nothing and yields -1.
        if (BitOps.isOffLenNull(offlen))
            return -1;

        int len = BitOps.lengthFromOffLen(offlen);
        System.arraycopy(src, BitOps.offsetFromOffLen(offlen), dest, destoffset, len);
        // The result addresses the copy inside dest: same length, at offset destoffset. dest must
        // have room for destoffset + len bytes.
        return BitOps.makeOffLen(destoffset, len);
    }

    public static void runAll(LinkedList<Runnable> list) {
        // Each task is removed before it runs. Tasks that a running task appends therefore run in
        // the same loop, and an exception leaves the remaining tasks in the list.
        while (!list.isEmpty()) {
            list.removeFirst().run();
        }
    }

    public static void runAll(DtmLinkedList list) {
        // Same order as the LinkedList version; every element must be a Runnable or the cast
        // fails.
        while (!list.isEmpty()) {
            ((Runnable)list.removeFirst()).run();
        }
    }

    public static int strRepLen(long offlen) {
        // A null string takes no space; otherwise 4 is added to the length and the sum is rounded
        // with BitOps.roundToWord.
        return (BitOps.isOffLenNull(offlen) ? 0 : BitOps.roundToWord(4+BitOps.lengthFromOffLen(offlen)));
    }


    public static int blobRepLen(byte[] bytes) {
        return (bytes == null ? 0 : BitOps.roundToWord(4+bytes.length));
    }

    /**
     * Converts the internal {@link Timestamp} type to a SQL timestamp.
     */
    public static java.sql.Timestamp toSQLTimestamp(Timestamp ts){
        // Keeps millisecond precision only, since the value goes through toMsecs.
        return new java.sql.Timestamp(ts.toMsecs());
    }

    public static String get_conf_param(ConfFile confFile, String defaultValue, String... path) throws EvalException {
        try {
            // StreamBaseException is rethrown as EvalException, as in the typed variants below, so
            // callers handle a single exception type.
            return confFile.getParameter(defaultValue, path);
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    public static boolean get_boolean_conf_param(ConfFile confFile, boolean defaultValue, String... path) throws EvalException {
        try {
            return confFile.getBooleanParameter(defaultValue, path);
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    public static int get_int_conf_param(ConfFile confFile, int defaultValue, String... path) throws EvalException {
        try {
            return confFile.getIntParameter(defaultValue, path);
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    public static long get_long_conf_param(ConfFile confFile, long defaultValue, String... path) throws EvalException {
        try {
            return confFile.getLongParameter(defaultValue, path);
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    public static double get_double_conf_param(ConfFile confFile, double defaultValue, String... path) throws EvalException {
        try {
            return confFile.getDoubleParameter(defaultValue, path);
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }


    /**
     * Adds the given name/value pairs as variables to the context.
     */
    public static void injectVariables(ExprContext ctxt, Object[][] vars)
            throws TypecheckException
    {
        TargetList tl = new TargetList(Location.NOWHERE);

        for (Object[] var : vars) {
            // Each entry must be a {name, value} pair whose name is a String.
            assert(var.length == 2);

            String name = (String)var[0];
            // No type is passed, so a null value cannot become a typed null here.
            CExpr expr = getCExprForObject(var[1], null);

            tl.includeField(ExprUtil.parseAsTarget(LocatedString.wrap(name)), expr);
        }

        // All pairs are bound in one pass before any variable is added to ctxt.
        List<TargetedSimpleExpr> bound = tl.bindSimpleExprs(ctxt);

        for (TargetedSimpleExpr targeted : bound) {
            String name = targeted.getNameString();
            CExpr expr = (CExpr)targeted.getUnwrappedVersion();

            // Tuple values are added through addVariables with their schema and sub-expressions,
            // so their fields can be reached under the name.
            if (expr instanceof CTupleExpr) {
                CTupleExpr t = (CTupleExpr)expr;
                ctxt.addVariables(name, t.getSchema(), t.getSubExprs());
            } else {
                ctxt.addVariable(name, expr);
            }
        }
    }

    /**
     * Adds the fields of the tuple as variables under the given qualifier.
     */
    public static void injectVariables(ExprContext ctxt, String qualifier, Tuple tuple)
            throws TypecheckException
    {
        try {
            // index follows the schema's iteration order and is the position passed to getField.
            int index = 0;
            TargetList tl = new TargetList(Location.NOWHERE);
            Schema schema = tuple.getSchema();

            for (Schema.Field field : schema) {
                CType type = CUtil.toCType(field.getCompleteDataType());
                CExpr expr = getCExprForObject(tuple.getField(index), type, ctxt);

                tl.includeField(ExprUtil.parseAsTarget(LocatedString.wrap(field.getName())),
                                expr);

                index++;
            }

            List<TargetedSimpleExpr> bound = tl.bindSimpleExprs(ctxt);

            ctxt.addVariables(qualifier, schema, bound);

        } catch (TupleException e) {
            // A TupleException from field access is reported as a TypecheckException.
            throw new TypecheckException(e);
        }
    }

    public static CExpr getCExprForObject(Object o, CType type) {
        return getCExprForObject(o, type, null);
    }

    public static CExpr getCExprForObject(Object o, CType type, ExprContext ctxt) {
        if (o == null) {
            // Just return a null with the correct type.
            assert(type != null);
            // type must be non-null when o is null, since the typed null comes from it.
            return type.createNullValue();
        }

        // Only the types tested below are mapped; Short, Float, Byte and the rest reach the
        // RuntimeException at the end.
        if (o instanceof java.lang.Boolean) {
            return CValue.literal(((java.lang.Boolean)o).booleanValue());
        }
        if (o instanceof java.lang.Integer) {
            return CValue.literal(((java.lang.Integer)o).intValue());
        }
        if (o instanceof java.lang.Double) {
            return CValue.literal(((java.lang.Double)o).doubleValue());
        }
        if (o instanceof java.lang.Long) {
            return CValue.literal(((java.lang.Long)o).longValue());
        }
        if (o instanceof Timestamp) {
            return CValue.literal((Timestamp)o);
        }
        if (o instanceof java.lang.String) {
            return CValue.literal((String)o);
        }
        if (o instanceof ByteArrayView) {
            return CValue.literal((ByteArrayView)o);
        }
        if (o instanceof List) {
            List<?> l = (List<?>)o;
            List<CExpr> exprs = new ArrayList<>(l.size());

            // The element type is taken from the first non-null element of the list.
            Object listElement = null;
            for (Object candidate : l) {
                if (candidate != null) {
                    listElement = candidate;
                    break;
                }
            }
            for (Object element : l) {

                if (listElement != null) {
                    CType elemCType = CUtil.toCType(DataTypeUtil.getCompleteDataType(listElement));

                    exprs.add(getCExprForObject(element, elemCType, ctxt));
                }
            }

            CExpr[] arr = exprs.toArray(new CExpr[exprs.size()]);

            // An empty list has no element to take a type from, so it becomes a list of int.
            if (arr.length == 0) {
                return new CListExpr(Location.NOWHERE, CListType.forType(CType.INT), arr);
            }

            // The list type is the common supertype that Coercer finds for all element
            // expressions.
            CType superType = Coercer.findSuperType(arr);

            return new CListExpr(Location.NOWHERE, CListType.forType(superType), arr);
        }
        if (o instanceof Tuple) {
            Tuple t = (Tuple)o;
            Schema s = t.getSchema();
            List<CExpr> exprs = new ArrayList<>();

            for (Schema.Field f : s.getFields()) {
                // Fields are converted recursively with their declared type, which also types null
                // fields.
                exprs.add(getCExprForObject(t.getField(f), CUtil.toCType(f), ctxt));
            }

            return new CTupleExpr(Location.NOWHERE, LocatedString.wrap(s.getName()), s,
                                  exprs);
        }
        // Functions need a context to parse their string form; without ctxt they reach the
        // RuntimeException.
        if (o instanceof CompiledFunctionImpl && ctxt != null) {
            CompiledFunctionImpl func = (CompiledFunctionImpl)o;

            try {
                // The function is rebuilt by parsing its string representation, which must yield a
                // CFunctionExpr.
                CFunctionExpr funcExpr = (CFunctionExpr)ctxt.parse(func.getStringRep()).getUnwrappedVersion();

                funcExpr.defineHandles(ctxt);
                return funcExpr;
            } catch (ExprException e) {
                throw new RuntimeException("Error trying to create cexpr for function: " + e.getMessage());
            }
        }

        throw new RuntimeException(Msg.format("Object of type {0} not implemented in EvalUtil", o.getClass()));
    }
}
