/*
 * Installs and applies method hooks through static methods looked up by name on a target class.
 * install must run first: it resolves the hook method with a (Class, int, Object, int) signature,
 * probes ProbeTarget, and compares its current class key with the stored key through a second
 * static method, returning that method's Boolean result. Each caught lookup or invocation failure
 * is logged and makes install return false. hook then calls the resolved method with the declaring
 * class, an index read from the method, the method itself and the argument count. Log messages and
 * member names come from the strings table by index.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveMethodHook implements MethodHook
{
    private static final String logTag;
    private Class<?> targetClass;
    /**
     * Used for its context, which receives every log call, and passed to the stored-key lookup and
     * to ReflectionSupport.prepare.
     */
    private SettingsProvider logger;
    /**
     * Set by install; invokeHook calls it, so hook relies on install having resolved it first.
     */
    private Method hookMethod;
    /**
     * Filled at class load by decoding each entry; the methods below pick entries by position, so
     * the order of this array matters.
     */
    private static final String[] strings;
    
    static {
        strings = new String[] { decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt("") };
        logTag = ReflectiveMethodHook.class.getSimpleName();
    }
    
    public ReflectiveMethodHook(final Class<?> targetClass, final SettingsProvider logger) {
        super();
        this.targetClass = targetClass;
        this.logger = logger;
    }
    
    @Override
    public boolean install(final boolean analyticsMode) {
        try {
            // The fourth parameter is declared as Object; invokeHook later passes a Method there,
            // with a null receiver because the method is static.
            this.hookMethod = this.targetClass.getMethod(ReflectiveMethodHook.strings[6], Class.class, Integer.TYPE, Object.class, Integer.TYPE);
        }
        catch (NoSuchMethodException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[4], ObjectUtil.describe(ex));
            return false;
        }
        try {
            ProbeTarget.probe(null, null, null, null, null, null, null, null, null, null);
            final String classKey = ViewUtils.classKey(ProbeTarget.class);
            final String storedKey = ViewUtils.storedClassKey(this.logger, ProbeTarget.class);
            // Without a stored key there is nothing to compare, so a message and an error are
            // logged and the hook is reported as not installed.
            if (storedKey == null) {
                this.logger.getContext().logMessage(ReflectiveMethodHook.strings[8]);
                this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[11], "");
                return false;
            }
            // The comparison method is called statically with the current key first and the stored
            // key second; its Boolean result becomes install's return value.
            return (Boolean)this.targetClass.getMethod(ReflectiveMethodHook.strings[5], String.class, String.class).invoke(null, classKey, storedKey);
        }
        catch (NoSuchMethodException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[7], ObjectUtil.describe(ex));
            return false;
        }
        catch (IllegalAccessException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[9], ObjectUtil.describe(ex));
            return false;
        }
        catch (InvocationTargetException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[10], ObjectUtil.describe(ex));
            return false;
        }
    }
    
    /**
     * Invokes the resolved hook statically; access failures and target failures other than a
     * missing method are logged and swallowed, so the caller sees them as normal completion.
     */
    private void invokeHook(final Class<?> cls, final int n, final Method method, final int n2) throws NoSuchMethodException {
        try {
            this.hookMethod.invoke(null, cls, n, method, n2);
        }
        catch (IllegalAccessException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[13], ObjectUtil.describe(ex));
        }
        catch (InvocationTargetException ex) {
            // The reflective wrapper is unwrapped to its cause so that a missing method can be
            // told apart from other failures.
            final Throwable cause = ex.getCause();
            // A missing method is passed on to the caller instead of being logged here
            if (cause instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) cause;
            }
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[12], ObjectUtil.describe(ex));
        }
    }
    
    /**
     * onMainThread is not used. A missing method passed up from invokeHook, or a
     * NoSuchFieldException or IllegalAccessException from the preparation or index lookup, is
     * logged under its own message and the hook is skipped.
     */
    @Override
    public void hook(final Method method, final int argumentCount, final boolean onMainThread) {
        try {
            ReflectionSupport.prepare(this.logger);
            this.invokeHook(method.getDeclaringClass(), resolveModifiers(method), method, argumentCount);
        }
        catch (NoSuchMethodException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[1], ObjectUtil.describe(ex));
        }
        catch (NoSuchFieldException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[2], ObjectUtil.describe(ex));
        }
        catch (IllegalAccessException ex) {
            this.logger.getContext().logError(ReflectiveMethodHook.logTag, ReflectiveMethodHook.strings[0], ObjectUtil.describe(ex));
        }
    }
    
    /**
     * Reads an index from the method through ViewUtils.readIndex, keyed by strings[3]; the result
     * becomes the hook's first int argument.
     */
    private static int resolveModifiers(final Method method) {
        return ViewUtils.readIndex(method, ReflectiveMethodHook.strings[3]);
    }
    
    /**
     * Reports availability unconditionally, without checking whether install succeeded.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }
    
    // Strings are stored masked with a repeating five-character XOR key
    private static String decrypt(String masked) {
        // For example, index 7 gives 7 modulo 5 = 2 and takes the third key; XOR is its own
        // inverse, so the same routine both masks and unmasks.
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
