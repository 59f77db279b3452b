package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps values between a JSON configuration and a single, named property on a single class of view.
 *
 * @param <S> the type of the value as it appears in JSON
 * @param <T> the type the accessor reads and writes
 * @param <V> the view type
 */
public class ViewPropertyBinding<S,T,V> {

    private static final String tag = ViewPropertyBinding.class.getSimpleName();
    private static final String[] messages;

    static {
        String[] temp = new String[7];
        int tempI = 0;
        String tempS = "";
        int encryptionByte = -1;
        outer:
        while (true) {
            switch (encryptionByte) {
                case 0:
                    temp[tempI] = tempS.intern();
                    tempI = 2;
                    tempS = "";
                    encryptionByte = 1;
                    break;

                case 1:
                    temp[tempI] = tempS.intern();
                    tempI = 3;
                    tempS = "";
                    encryptionByte = 2;
                    break;

                case 2:
                    temp[tempI] = tempS.intern();
                    tempI = 4;
                    tempS = "";
                    encryptionByte = 3;
                    break;

                case 3:
                    temp[tempI] = tempS.intern();
                    tempI = 5;
                    tempS = "";
                    encryptionByte = 4;
                    break;

                case 4:
                    temp[tempI] = tempS.intern();
                    tempI = 6;
                    tempS = "";
                    encryptionByte = 5;
                    break;

                case 5:
                    temp[tempI] = tempS.intern();
                    messages = temp;
                    break outer;

                default:
                    temp[tempI] = tempS.intern();
                    tempI = 1;
                    tempS = "";
                    encryptionByte = 0;
                    break;
            }
            char[] tempC = tempS.toCharArray();
            for (int charI = 0, charsLength = tempC.length; charsLength > charI; charI++) {
                char tempchar = tempC[charI];
                char encryptionChar;
                switch (charI % 5) {
                    case 0:
                        encryptionChar = 124;
                        break;
                    case 1:
                        encryptionChar = 104;
                        break;
                    case 2:
                        encryptionChar = 67;
                        break;
                    case 3:
                        encryptionChar = 89;
                        break;
                    default:
                        encryptionChar = 95;
                        break;
                }
                tempC[charI] = (char) (tempchar ^ encryptionChar);
            }
            tempS = new String(tempC).intern();
        }
    }

    private String name;
    private Converter<S,T> converter;
    private JsonType<S> source;
    private Accessor<T,V> accessor;
    private List<Method> methods = new ArrayList<Method>();

    private ViewPropertyBinding(String name, JsonType<S> source, Converter<S,T> converter, Accessor<T,V> accessor) {
        this.name = name;
        this.source = source;
        this.converter = converter;
        this.accessor = accessor;
    }

    public static <S,T,V> ViewPropertyBinding<S,T,V> create(String name, JsonType<S> source, Converter<S,T> converter, Accessor<T,V> accessor) {
        return new ViewPropertyBinding<S,T,V>(name, source, converter, accessor);
    }

    /**
     * Shortcut for integer properties whose JSON value is a number.
     *
     * @param name the property name
     * @param source the JSON number type
     * @param accessor reads and writes the integer on the view
     * @return a view property binding for the integer property
     */
    public static <V> ViewPropertyBinding<Number,Integer,V> createForNumber(String name, NumberJsonType source, Accessor<Integer,V> accessor) {
        return create(name, source,
                new NumberConverter(source.getUnit()),
                accessor);
    }

    /**
     * Shortcut for integer properties accessed by name on the given view class.
     *
     * @param name the property name
     * @param source the JSON number type
     * @param viewClass the view class for reflective access
     * @return a view property binding for the integer property
     */
    public static <V> ViewPropertyBinding<Number,Integer,V> createWithClass(
			String name,
            NumberJsonType source,
            Class<V> viewClass) {
        return ViewPropertyBinding.createForNumber(name, source, ViewAccessors.forProperty(viewClass, int.class, name));
    }

    public String getName() {
        return name;
    }

    public Converter<S,T> getConverter() {
        return converter;
    }

    public Accessor<T,V> getAccessor() {
        return accessor;
    }

    /**
     * Read the current value from the view and convert it to the JSON-side type.
     *
     * @param view the view to read from
     * @return the converted value
     */
    public S readValue(View view) throws JSONException {
        if (!accessor.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(messages[0], name, accessor.getViewClass(), view));
        }
        return converter.serialize(accessor.get(accessor.getViewClass().cast(view)));
    }

    /**
     * Write a parsed JSON value to the view; failures are logged.
     *
     * @param view the view to write to
     * @param jsonValue an instance of the JSON type of this binding
     */
    public void writeValue(View view, Object jsonValue) {
    	try {
			Class<S> sourceClass = source.getValueClass();
            try {
                if(!sourceClass.isInstance(jsonValue)) {
                    throw new JSONException(String.format(messages[4], name, source.getValueClass(), jsonValue, jsonValue == null ? null : jsonValue.getClass()));
                }
            } catch (JSONException e) {
                throw e;
            }
            try {
                if (!accessor.getViewClass().isInstance(view)) {
                    throw new JSONException(String.format(messages[3], name, accessor.getViewClass(), view));
                }
            } catch (JSONException e) {
                throw e;
            }
    		accessor.set(accessor.getViewClass().cast(view),
    				converter.deserialize(
    						sourceClass.cast(
    								jsonValue)));
        } catch (JSONException e) {
            Logger.error(tag, String.format(messages[5], name), e);
        } catch (AccessorException e) {
            Logger.error(tag, String.format(messages[6], name), e);
        }
    }

    /**
     * Read the value from the view and encode it as a JSON object under this binding's name.
     *
     * @param content the view to read
     * @return the JSON object, or null if the value is null
     */
    public JSONObject readJson(View content) throws JSONException {
        final S value = readValue(content);
        if (value == null) {
            return null;
        } else {
            return source.toJson(name, value);
        }
    }

    /**
     * Return all methods registered for this binding.
     *
     * @return the unmodifiable List of methods
     */
    public List<Method> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    /**
     * Bind the given method to this property in the resolver.
     *
     * @param resolver the resolver to register with
     * @param method a method to hook onto this property
     * @return this binding
     */
    public ViewPropertyBinding attach(PropertyResolver resolver, Method method) {
    	resolver.bindMethod(this, method);
    	return this;
    }

    /**
     * Bind the method with the given name to this property in the resolver.
     *
     * @param resolver the resolver to register with
     * @param name method name declared by the accessor's view class
     * @param params parameter types of the method
     * @return this binding
     */
    public ViewPropertyBinding attachByName(PropertyResolver resolver, String name, Class<?>... params) {
    	try {
    		attach(resolver,
    				accessor.getViewClass().getDeclaredMethod(name, params));
    	} catch (NoSuchMethodException e) {
    		Logger.warn(tag, messages[1]
            + name + messages[2]
            + accessor.getViewClass());
    	}
    	
    	return this;
    }

}
