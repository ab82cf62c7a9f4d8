package com.melnodor.sb.codegen;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.Mod;

/**
 * Utility class for converting {@link Type}s and {@link VarDecl}s into Janino Java CUs.
 */
public final class JaninoUtil {

    /**
     * Read once when the class loads, so later changes to the property have no effect here. When
     * it is false, every node gets UNKNOWN_LOCATION and the stack is never walked.
     */
    private static final boolean _GENERATE_COMMENTS =
        CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS;

    /**
     * Number of frames kept per location, counted from the first frame that is not skipped. A
     * value of 0 keeps the whole stack.
     */
    private static final int _COMMENT_STATEMENTS_DEPTH =
        CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS_DEPTH;

    /**
     * Frames whose fully qualified class name matches this pattern as a whole are skipped. The
     * check uses matches(), not find().
     */
    private static final Pattern IGNORE_FILE =
        Pattern.compile(CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS_IGNORE_PATTERN);

    /**
     * Shared by every node while statement comments are off. Line and column are -1.
     */
    private static final Location UNKNOWN_LOCATION =
        new Location("Unknown", -1, -1);

    /**
     * Only primitive CG types have entries. A primitive with no entry falls through in convertType
     * and becomes a reference type.
     */
    private static final Map<Type, Java.Primitive> cgToJaninoTypes = 
        createCGTypeToJaninoTypeMap();
    
    //  Java variable modifier constants
    private static final int JAVA_BRIDGE = 0x0040,
                             JAVA_VARARGS = 0x0080,
                             JAVA_ANNOTATION = 0x2000, // 8192
                             JAVA_ENUM = 0x4000; // 16384

    
    /**
     * Shared by all threads and calls, so names never repeat within a process.
     */
    private static AtomicLong id = new AtomicLong(0);
    
    /**
     * Class whose wrap(...) method wrapPrimitives emits calls to.
     */
    private static Type PRIMITIVE_WRAPPER = Type.forClass(EvalUtil.class);
    
    private JaninoUtil() {
    }

    private static Map<Type, Java.Primitive> createCGTypeToJaninoTypeMap() {
        Map<Type, Java.Primitive> ret = new HashMap<Type, Java.Primitive>();
        ret.put(Type.BOOLEAN, Java.Primitive.BOOLEAN);
        ret.put(Type.BYTE, Java.Primitive.BYTE);
        ret.put(Type.CHAR, Java.Primitive.CHAR);
        ret.put(Type.SHORT, Java.Primitive.SHORT);
        ret.put(Type.INT, Java.Primitive.INT);
        ret.put(Type.LONG, Java.Primitive.LONG);
        ret.put(Type.FLOAT, Java.Primitive.FLOAT);
        ret.put(Type.DOUBLE, Java.Primitive.DOUBLE);
        ret.put(Type.VOID, Java.Primitive.VOID);
        return ret;
    }
    
    /**
     * @return a unique identifier comprised of prefix and an incrementing
     *         integer.
     */
    @Deprecated
    public static String makeUniqueVariable(String prefix) {
        // With prefix "x" the first call gives "x_v1", and a later call gives "x_v2" or higher.
        return prefix + "_v" + id.incrementAndGet();
    }


    /**
     * Convert a set of Java modifiers to a Janino {@code Modifiers}.
     */
    public static Java.Modifiers convertModifiersAndAnotations(int mod) {
        // No annotations are attached.
        return new Java.Modifiers(convertModifiers(mod));
    }

    /**
     * Convert a set of Java modifiers and marker annotations to a Janino {@code
     * Modifiers}.
     */
    public static Java.Modifiers convertModifiersAndAnotations(int mod,
                                                               List<Type> annos,
                                                               OptimizationContext opCtxt,
                                                               Location loc) {
        return new Java.Modifiers(convertModifiers(mod),
                                  makeJaninoAnnotations(annos, opCtxt, loc));
    }


    /**
     * Builds one marker annotation per type, in list order. Each annotation type also gets a
     * single-type import, so it can be written by its simple name. A null list gives null and an
     * empty list gives an empty array. Each type must convert to a Java.ReferenceType, or the cast
     * throws ClassCastException.
     */
    private static Java.Annotation[] makeJaninoAnnotations(List<Type> annos,
                                                           OptimizationContext opCtxt,
                                                           Location loc) {
        if (annos == null) {
          return null;
        }
        Java.Annotation[] ret = new Java.Annotation[annos.size()];
        int i = 0;
        for (Type type : annos) {
            Java.ReferenceType annoType =
                (Java.ReferenceType) convertType(type, opCtxt);
            opCtxt.addImport(new Java.CompilationUnit.SingleTypeImportDeclaration(loc, 
                                                                                  annoType.identifiers));
            // Keeps only the last component, so a.b.Anno is written as @Anno and resolved through
            // the import added above.
            ret[i] = new Java.MarkerAnnotation(new Java.ReferenceType(annoType.getLocation(),
                                                                      new String[]{annoType.identifiers[annoType.identifiers.length-1]}, 
                                                                      null));
            i++;
        }
        return ret;
    }


    /**
     * Convert a set of Java modifiers to a Janino modifier bit-field, without
     * annotations.
     */
    public static short convertModifiers(int mod) {
        // Maps java.lang.reflect.Modifier bits to Janino Mod bits one test at a time. Bits with no
        // test here are dropped.
        short res = 0;
        if (Modifier.isAbstract(mod)) res |= Mod.ABSTRACT;
        if (Modifier.isFinal(mod)) res |= Mod.FINAL;
        if (Modifier.isInterface(mod)) res |= Mod.INTERFACE;
        if (Modifier.isNative(mod)) res |= Mod.NATIVE;
        if (Modifier.isStatic(mod)) res |= Mod.STATIC;
        if (Modifier.isStrict(mod)) res |= Mod.STRICTFP;
        if (Modifier.isSynchronized(mod)) res |= Mod.SYNCHRONIZED;
        if (Modifier.isTransient(mod)) res |= Mod.TRANSIENT;
        if (Modifier.isVolatile(mod)) res |= Mod.VOLATILE;
        if (Modifier.isPrivate(mod)) res = Mod.changeAccess(res, Mod.PUBLIC);
        if (Modifier.isProtected(mod)) res = Mod.changeAccess(res, Mod.PUBLIC);
        if (Modifier.isPublic(mod)) res = Mod.changeAccess(res, Mod.PUBLIC);
        if ((mod & 0x40) != 0) res |= Mod.VOLATILE;
        if ((mod & JAVA_VARARGS) != 0) res |= Mod.TRANSIENT;
        if ((mod & JAVA_ANNOTATION) != 0) res |= Mod.ANNOTATION;
        if ((mod & JAVA_ENUM) != 0) res |= Mod.ENUM;
        return res;
    }

    /**
     * Tests the same JAVA_VARARGS bit (0x0080) that convertModifiers reads.
     */
    public static boolean isVarargs(int mod) {
        return (mod & JAVA_VARARGS) != 0;
    }
    
    /**
     * Convert a CG type to the corresponding Janino Type.
     */
    public static Java.Type convertType(Type t, OptimizationContext opCtxt) {
        // The mapped primitive is used only when the map has it. Otherwise conversion goes on to
        // the array and reference cases.
        if (t.isPrimitive()) {
            Java.Primitive p = cgToJaninoTypes.get(t);
            if (p != null) {
                return new Java.PrimitiveType(getLocation(), p);
            }
        }
        // Converts the base type recursively and wraps the result in one ArrayType.
        if (t.isArray()) {
            return new Java.ArrayType(convertType(t.arrayBaseType(), opCtxt));
        }
        // getLocation() points at the generating code's stack frames when comments are on.
        return new Java.ReferenceType(getLocation(), t.getComponents(opCtxt), null);
    }

    /**
     * Returns the simple name only: components {"java", "util", "List"} give a reference to List.
     * The caller must make the name resolve, for example through an import. At least one component
     * is needed.
     */
    public static Java.Type getLastComponent(Type t, OptimizationContext opCtxt) {
        String[] comps = t.getComponents(opCtxt);
        return new Java.ReferenceType(getLocation(), 
                                      new String[] { comps[comps.length - 1] }, 
                                      null);
    }

    /**
     * Convert a collection of CG types to a CU array of types
     */
    public static Java.Type[] convertTypes(Collection<Type> types,
                                           OptimizationContext opCtxt) {
        // The result follows the collection's iteration order.
        Java.Type[] res = new Java.Type[types.size()];
        int i = 0;
        for (Type t : types) {
            res[i++] = convertType(t, opCtxt);
        }
        return res;
    }

    public static Java.FunctionDeclarator.FormalParameters convertToFormalParameters(Location location,
                                                                                     VarDecl[] decls,
                                                                                     OptimizationContext opCtxt,
                                                                                     boolean isVarargs) {
        // Parameters keep the order of decls. isVarargs is passed on unchanged.
        Java.FunctionDeclarator.FormalParameter[] params = new Java.FunctionDeclarator.FormalParameter[decls.length];
        for (int i = 0; i < decls.length; i++) {
            params[i] = decls[i].getParameterDeclarator(opCtxt);
        }
        return new Java.FunctionDeclarator.FormalParameters(location, params, isVarargs);        
    }

    /**
     * Converts call arguments in order. Both an empty array and the single-null form give an empty
     * result.
     */
    public static Java.Rvalue[] convertToRvalues(Expr[] exprs,
                                                 OptimizationContext opCtxt) throws CompileException {
        // empty arguments are represented as a single null with the Expr array
        if (exprs.length == 1 && exprs[0] == null) {
            return new Java.Rvalue[0];
        }
        
        Java.Rvalue[] res = new Java.Rvalue[exprs.length];
        for (int i = 0; i < res.length; i++) {
            // TODO Change for varargs?
            assert exprs[i] != null : Msg.format("expr[{0}] of {1} exprs is null", i, exprs.length); 
            res[i] = exprs[i].createRValue(opCtxt);
        }
        return res;
    }
    
    /**
     * type must be an array type, because the converted type is cast to ArrayType. The values
     * become the initializer elements in the given order.
     */
    public static Java.NewInitializedArray convertToInitializedArray(Location location,
                                                                     OptimizationContext ctxt,
                                                                     Type type,
                                                                     Java.Rvalue[] values) {
        assert type.isArray();
        return new Java.NewInitializedArray(location,
                                            (Java.ArrayType) convertType(type, ctxt),
                                            new Java.ArrayInitializer(location, 
                                                                      values));
    }

    /**
     * Returns an array of the same length. A literal null is kept unchanged, and every other
     * value, references included, becomes wrap(value).
     */
    public static Java.Rvalue[] wrapPrimitives(Java.Rvalue[] values,
                                               OptimizationContext opCtxt) {
        Java.Rvalue[] res = new Java.Rvalue[values.length];
        for (int i = 0; i < values.length; i++) {
            // TODO: optimize wrapping only non-null primitives
            if (values[i] instanceof Java.NullLiteral) {
                res[i] = values[i];
            } else {
                // The wrapper class is named by its full components, so the call does not need an
                // import.
                res[i] = new Java.MethodInvocation(values[i].getLocation(), 
                                                   new Java.AmbiguousName(values[i].getLocation(),
                                                                          PRIMITIVE_WRAPPER.getComponents(opCtxt)),
                                                   "wrap", 
                                                   new Java.Rvalue[] {values[i]});
            }                
        }
        return res;
    }
    
    /**
     * Find calling stack frames for comments, excepting this call and known pattern
     * based skipped calls and packages specified via configuration relative depth
     * @return stack frame elements where call is the appropriate parent level call
     */
    private static StackTraceElement[] getSourceElements() {
        // Frame 0 is the newest call, this method itself. It and getLocation are passed over only
        // when the ignore pattern or SkipForCodeGenComments covers them.
        StackTraceElement[] frames = new Throwable().getStackTrace();

        // If every frame is ignored, the outermost frame is used, so the result is never empty.
        int startLocation = frames.length - 1;
        for (int pos = 0; pos < frames.length; pos++) {
            String clazzName = frames[pos].getClassName();
            String methodName = frames[pos].getMethodName();

            if (!new FrameLocation(clazzName, methodName).isIgnored()) {
                startLocation = pos;
                break;
            }
        }

        // If depth is 0, return everything
        if (_COMMENT_STATEMENTS_DEPTH == 0) {
            // Returns the full stack, including the ignored frames at the top.
            return frames;
        }

        // Find locations, guarding against array overflow
        int top = Math.min(startLocation + _COMMENT_STATEMENTS_DEPTH, frames.length);
        // Example: start 3, depth 5 and 20 frames give frames 3 to 7; with 6 frames, Math.min
        // limits it to frames 3 to 5.
        return Arrays.copyOfRange(frames, startLocation, top);
    }

    /**
     * Gets origin of code clues for statements
     *
     * @return captured or unknown location for statements
     */
    public static Location getLocation() {
        // Returning early avoids a stack walk for every generated node.
        if (!_GENERATE_COMMENTS) {
            return UNKNOWN_LOCATION;
        }
         // Each call builds a new object because addComment changes it. Sharing one would merge
         // comments across statements.
         return new StackFrameLocations(getSourceElements());
    }

    /**
     * Captured code clue location for statements
     */
    public static class StackFrameLocations extends Location {

        private static final long serialVersionUID = -2143109421180990586L;
        private final StackTraceElement[] stackFrames;
        private final List<String> comments;

        /**
         * ste must hold at least one frame. File and line come from ste[0] and the column is 0.
         * The array is stored as given.
         */
        public StackFrameLocations(final StackTraceElement[] ste) {
            super(ste[0].getFileName(),
                  (short) ste[0].getLineNumber(),
                  0);
            stackFrames = ste;
            // Starts empty and grows only through addComment.
            comments = new LinkedList<>();
        }

        public StackTraceElement[] getStackFrames() {
            return stackFrames;
        }

        /**
         * @return possibly empty list of comments considered for locations
         */
        public List<String> getComments() {
            return comments;
        }

        public void addComment(String c) {
            comments.add(c);
        }
    }

    /**
     * Class and method call to evaluate for skipping
     * We store locations as larger scale checks and cache for minimizing chances
     *    String pattern, class evaluations and method iteration
     */
    private static class FrameLocation {

        // Locations already checked for skipping
        private static final ConcurrentMap<FrameLocation, Boolean> CHECKED_LOCATIONS = new ConcurrentHashMap<>();

        /**
         * The key is class plus method, so each method of a class is cached separately. Both names
         * take part in equals and hashCode.
         */
        private final String className;
        private final String methodName;

        private FrameLocation(final String className, final String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        /**
         * Consideration of locations for comment passthrough
         *
         * @return true to ignore this location for comment passthrough, false otherwise
         */
        Boolean isIgnored() {
            // Entries are never removed, so once containsKey is true, get returns the stored
            // result. The cache grows with each distinct class and method pair seen.
            if (CHECKED_LOCATIONS.containsKey(this)) {
                return CHECKED_LOCATIONS.get(this);
            }

            // Two threads can compute the same key at once. putIfAbsent keeps the first value, and
            // both values are the same because the check depends only on the names.
            final Boolean shouldIgnore = shouldIgnore();

            // Cache results for subsequent queries
            CHECKED_LOCATIONS.putIfAbsent(this, shouldIgnore);

            return shouldIgnore;
        }

        /**
         * Consideration of locations for comment passthrough deciding if
         * location should be bypassed or not
         *
         * @return true to bypass for comment passthrough, false to capture location comment
         */
        private Boolean shouldIgnore() {
            // Always ignore configured pattern based locations
            if (IGNORE_FILE.matcher(className).matches()) {
                return true;
            }

            // Now check at class/method level for SkipForCodeGenComments eval
            try {
                // Class.forName loads and initializes the class through JaninoUtil's loader.
                // Classes that loader cannot find are kept, not skipped.
                final Class<?> clazz = Class.forName(className);

                // Now find out if annotation is declared on class or enclosing classes
                boolean skipFrame = false;
                // Walks outward through enclosing classes, so an annotation on an outer class also
                // skips frames of its nested classes.
                for (Class<?> c = clazz; c != null; c = c.getEnclosingClass()) {
                    if (c.isAnnotationPresent(SkipForCodeGenComments.class)) {
                        skipFrame = true;
                        break;
                    }
                }

                if (skipFrame) {
                    return true;
                }

                // Not annotated for skipping at class level
                // See if we're calling from a method named without skipping, which is the most granular check
                final Method[] methods = clazz.getMethods();

                // getMethods lists only public methods, inherited ones included. Overloads share a
                // name, so one annotated overload skips every frame with that method name.
                for (Method m : methods) {
                    if (m.getName().equals(methodName)) {
                        if (m.isAnnotationPresent(SkipForCodeGenComments.class)) {
                            return true;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // Not ignoring names that cannot be captured
                return false;
            }

            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FrameLocation)) {
                return false;
            }
            FrameLocation that = (FrameLocation) o;
            return Objects.equals(className, that.className) &&
                    Objects.equals(methodName, that.methodName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, methodName);
        }

    }
}
