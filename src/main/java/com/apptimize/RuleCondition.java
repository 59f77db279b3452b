/*
 * Parses rule conditions from JSON, evaluates them against a ConfigSnapshot with a three-valued
 * result (TRUE, FALSE, or null for unknown), and writes them back to JSON. fromJson picks an
 * extractor from whichever extractor key is present, maps the operator to a ValueType through
 * typeByOperator, and parses the value into the shape that type needs. evaluate then dispatches on
 * that ValueType to simple comparisons, list membership, set intersection, map matching, nested
 * AND/OR/NOT logic or attribute checks. Separate helpers collect URL keys from KeyExtractor
 * conditions and build URLs by filling placeholders and adding a version parameter. Every JSON key
 * and log text comes from the static string table filled in the class initializer.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed condition: an optional extractor that pulls a value out of a ConfigSnapshot, an
 * operator, and a configured value whose Java type depends on valueType. Instances are created
 * only through fromJson.
 */
public class RuleCondition
{
   /**
    * Private so that valueType always comes from typeOf(operator) and the value matches the shape
    * fromJson built for that type.
    */
   private RuleCondition(final ValueType valueType, final MatchCondition extractor, final Operator operator, final Object value, final SettingsProvider settingsProvider)
   {
      this.valueType = valueType;
      this.extractor = extractor;
      this.operator = operator;
      this.value = value;
      this.rootContext = settingsProvider;
   }

   // ..................................................................................................................
   // Factory
   // ..................................................................................................................

   // The config nodes the condition refers to: a rule condition refers to none.
   List<Node> getNodes()
   {
      return Collections.emptyList();
   }

   Node getMainNode()
   {
      // A rule condition has no main node, so callers must handle null here.
      return null;
   }

   /**
    * Builds a condition from one JSON object. Any failure, including the checked JSONException
    * from the extractor-key check, is rethrown unchecked through sneakyThrow, so callers see
    * undeclared checked exceptions.
    */
   public static RuleCondition fromJson(final JSONObject json, final SettingsProvider settingsProvider)
   {
      try
      {
         // optString with a null default yields null for a missing key, so a non-null string here
         // means the key was present.
         final String eventKey = json.optString(strings[42], null);
         MatchCondition extractor = null;

         if (eventKey != null)
         {
            extractor = new EventKeyCondition(eventKey);
         }

         // Each extractor key found replaces the previous extractor. The check after value parsing
         // rejects more than one, so at most one of these assignments survives.
         final String regex = json.optString(strings[44], null);

         if (regex != null)
         {
            extractor = new RegexExtractor(regex);
         }

         final String eventValueKey = json.optString(strings[40], null);

         if (eventValueKey != null)
         {
            extractor = new EventValueCondition(eventValueKey);
         }

         final String nestedKey = json.optString(strings[37], null);

         if (nestedKey != null)
         {
            extractor = new NestedExtractor(nestedKey, settingsProvider);
         }

         final String extractorKey = json.optString(strings[43], null);

         if (extractorKey != null)
         {
            extractor = new KeyExtractor(extractorKey);
         }

         Object value = null;
         // The operator decides the ValueType, and the ValueType decides which JSON key the value
         // is read from and how it is shaped.
         final Operator operator = parseOperator(json.optString(strings[32]));
         final ValueType valueType = typeOf(operator);

         if (valueType == ValueType.COMPOUND)
         {
            final JSONArray valueArray = json.optJSONArray(strings[38]);

            if (valueArray == null)
            {
               value = null;
            }
            else
            {
               // A child that fails to parse becomes a null entry rather than failing the parent.
               // evaluateList treats a null entry as an unknown result, and toJson writes it back
               // as JSON null at the same position.
               final List<RuleCondition> conditions = new ArrayList<>();

               for (int pos = 0; pos != valueArray.length(); ++pos)
               {
                  try
                  {
                     // The recursive call goes through the same catch-all, so a nested child with
                     // two extractor keys also ends up as a null entry here.
                     conditions.add(fromJson(valueArray.getJSONObject(pos), settingsProvider));
                  }
                  catch (final Exception e)
                  {
                     conditions.add(null);
                  }
               }

               // Stored read-only because the list is shared through the value field and cast back
               // by evaluateList, collectKeys and toJson.
               value = Collections.unmodifiableList(conditions);
            }
         }
         else if (valueType == ValueType.LIST)
         {
            final JSONArray array = json.optJSONArray(strings[39]);

            //noinspection IfMayBeConditional
            if (array == null)
            {
               value = null;
            }
            else
            {
               // Only strings and numbers are kept. JSON nulls and any other type, such as
               // booleans or nested objects, become null entries, which evaluateInList counts as
               // unknown unless another entry matches.
               final List<Object> elements = new ArrayList<>();

               for (int pos = 0; pos != array.length(); ++pos)
               {
                  if (array.isNull(pos))
                  {
                     elements.add(null);
                  }
                  else
                  {
                     final Object value1 = array.get(pos);

                     if (value1 instanceof String || value1 instanceof Number)
                     {
                        elements.add(array.get(pos));
                     }
                     else
                     {
                        elements.add(null);
                     }
                  }
               }

               value = Collections.unmodifiableList(elements);
            }
         }
         else if (valueType == ValueType.SET && operator == Operator.INTERSECTS)
         {
            final JSONArray array = json.optJSONArray(strings[33]);

            if (array == null)
            {
               value = null;
            }
            else
            {
               // Numbers are stored as their string form, so a configured 3 becomes "3" and can
               // intersect a context set of strings in evaluateIntersects.
               final Set<Object> elements = new HashSet<>();

               for (int pos = 0; pos != array.length(); ++pos)
               {
                  if (array.isNull(pos))
                  {
                     elements.add(null);
                  }
                  else
                  {
                     final Object value1 = array.get(pos);

                     if (value1 instanceof String)
                     {
                        elements.add((String)array.get(pos));
                     }
                     else if ((value1 instanceof Integer) || (value1 instanceof Number))
                     {
                        elements.add(array.get(pos).toString());
                     }
                     else
                     {
                        elements.add(null);
                     }
                  }
               }

               value = Collections.unmodifiableSet(elements);
            }
         }
         else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY_MAP)
         {
            final JSONObject jsonMap = json.optJSONObject(strings[35]);

            //noinspection IfMayBeConditional
            if (jsonMap == null)
            {
               value = null;
            }
            else
            {
               // The JSON object is turned into a map whose values are cast to String, and it is
               // wrapped read-only for evaluateMapContains.
               value = Collections.unmodifiableMap(ObjectUtil.castValues(JsonHelper.toMap(jsonMap), String.class));
            }
         }
         else if (valueType == ValueType.SIMPLE || valueType == ValueType.ATTRIBUTE)
         {
            // A JSON null gives a null value. For ATTRIBUTE conditions a null value makes
            // evaluateRule use its fixed answers.
            if (json.isNull(strings[34]))
            {
               value = null;
            }
            else
            {
               value = json.get(strings[41]);

               // Values that are neither a string nor a number are dropped to null, so
               // compareValues only sees String, Number or null from configuration.
               if (!(value instanceof String || value instanceof Number))
               {
                  value = null;
               }
            }
         }
         else
         {
            Logger.info(TAG, strings[30]);
            // Reached for INVALID and other unhandled type combinations. The raw value is kept so
            // that toJson can write it back, but evaluate returns null for INVALID.
            value = json.opt(strings[36]);
         }

         // Sanity check.
         if (ObjectUtil.countNonNull(eventKey, regex, eventValueKey, nestedKey, extractorKey) > 1)
         {
            throw new JSONException(strings[31]);
         }

         return new RuleCondition(valueType, extractor, operator, value, settingsProvider);
      }
      catch (final Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Writes the condition back in the shape fromJson reads: the extractor writes its own key, then
    * the operator name, then the value under the key for its ValueType. A null value leaves the
    * value key out.
    */
   public JSONObject toJson() throws JSONException
   {
      final JSONObject dict = new JSONObject();

      if (extractor != null)
      {
         extractor.writeJson(dict);
      }

      dict.put(strings[84], operatorName(operator));

      if (value != null)
      {
         if (valueType == ValueType.COMPOUND)
         {
            final List<RuleCondition> ruleConds = (List<RuleCondition>)value;
            final JSONArray dictArray = new JSONArray();

            for (final RuleCondition ruleCond : ruleConds)
            {
               if (ruleCond == null)
               {
                  dictArray.put(JSONObject.NULL);
               }
               else
               {
                  // Recurses so that nested compound conditions are written at full depth.
                  dictArray.put(ruleCond.toJson());
               }
            }

            dict.put(strings[86], dictArray);
         }
         else if (valueType == ValueType.LIST)
         {
            List<Object> genericValueList = (List<Object>)value;
            JSONArray array = new JSONArray();

            for (Object o : genericValueList)
            {
               array.put(o);
            }

            dict.put(strings[85], array);
         }
         else if (valueType == ValueType.SET)
         {
            final Set<Object> genericValueSet = (Set<Object>)value;
            final JSONArray array = new JSONArray();

            for (final Object s : genericValueSet)
            {
               array.put(s);
            }

            dict.put(strings[82], array);
         }
         else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY_MAP)
         {
            // Only the MATCHES_ANY_MAP operator is written as an object; any other MAP value is
            // written by the final branch as it is.
            final Map<String, Object> obj = (Map<String, Object>)value;

            dict.put(strings[87], new JSONObject(obj));
         }
         else
         {
            dict.put(strings[83], value);
         }
      }

      return dict;
   }


   /**
    * Serializes each condition in order, with no filtering; compare toJsonArrayFor, which skips
    * some types.
    */
   public static JSONArray toJsonArray(final List<RuleCondition> ruleConditions) throws JSONException
   {
      final JSONArray array = new JSONArray();

      for (final RuleCondition ruleCond : ruleConditions)
      {
         array.put(ruleCond.toJson());
      }

      return array;
   }

   /**
    * Returns the condition's JSON plus the value resolved from the snapshot, only for SIMPLE and
    * LIST conditions; other types give null, which toJsonArrayFor drops.
    */
   public JSONObject toJsonFor(final ConfigSnapshot context) throws JSONException
   {
      if (valueType != ValueType.SIMPLE && valueType != ValueType.LIST)
      {
         return null;
      }

      final JSONObject obj = this.toJson();

      // extractValue needs a non-null extractor, so the null check prevents a NullPointerException
      // for conditions parsed without an extractor key.
      final Object val = extractor == null ? null : this.extractValue(context);
      obj.put(strings[88], val);

      return obj;
   }

   /**
    * Keeps the conditions whose result is exactly TRUE; FALSE and unknown (null) are left out.
    * RuleCondition defines no equals, so the set holds instances by identity.
    */
   public static Set<RuleCondition> filterMatching(final List<RuleCondition> conditions, final ConfigSnapshot context)
   {
      final Set<RuleCondition> out = new HashSet<>();

      for (final RuleCondition condition : conditions)
      {
         final Boolean result = condition.evaluate(context);

         if (result != null && result)
         {
            out.add(condition);
         }
      }

      return out;
   }

   /**
    * The complement of filterMatching, so it holds conditions that evaluated to FALSE and those
    * that evaluated to null. For example, results TRUE, FALSE and null put the last two here.
    */
   public static Set<RuleCondition> filterNotMatching(final List<RuleCondition> conditions, final ConfigSnapshot context)
   {
      final Set<RuleCondition> out = new HashSet<>(conditions);

      out.removeAll(filterMatching(conditions, context));

      return out;
   }

   /**
    * Conditions whose toJsonFor returns null (all types other than SIMPLE and LIST) are skipped,
    * so the array may be shorter than the input.
    */
   public static JSONArray toJsonArrayFor(final Collection<RuleCondition> conditions, final ConfigSnapshot snapshot) throws JSONException
   {
      final JSONArray array = new JSONArray();

      for (final RuleCondition condition : conditions)
      {
         final JSONObject obj = condition.toJsonFor(snapshot);

         if (obj != null)
         {
            array.put(obj);
         }
      }

      return array;
   }


   // ..................................................................................................................
   // Public API
   // ..................................................................................................................

   public Boolean evaluate(final ConfigSnapshot context)
   {
      if (valueType == ValueType.INVALID)
      {
         Logger.info(TAG, strings[27]);
         return null;
      }

      if ((valueType == ValueType.SIMPLE) || (valueType == ValueType.LIST)
              || (valueType == ValueType.MAP) || (valueType == ValueType.SET))
      {
         if (extractor == null)
         {
            Logger.error(TAG, strings[29]);
            return null;
         }
         else
         {
            // The extractor's match result travels down to compareStrings, where it switches
            // string comparison between version order and case-insensitive equality.
            final boolean firstEvent = extractor.matches(context);
            final Object contextValue = extractValue(context);

            // A value absent from the snapshot makes every extractor-based type unknown instead of
            // false.
            if (contextValue == null)
            {
               return null;
            }
            else if (valueType == ValueType.SIMPLE)
            {
               return evaluateSimple(contextValue, firstEvent);
            }
            else if (valueType == ValueType.LIST)
            {
               return evaluateInList(contextValue, firstEvent);
            }
            else if (valueType == ValueType.SET)
            {
               return evaluateIntersects(contextValue);
            }
            else
            {
               return evaluateMapContains(contextValue);
            }
         }
      }
      else if (valueType == ValueType.COMPOUND)
      {
         // COMPOUND and ATTRIBUTE do not use the extractor. COMPOUND evaluates its children, and
         // ATTRIBUTE reads the snapshot's attribute provider.
         return evaluateList(context);
      }
      else if (valueType == ValueType.ATTRIBUTE)
      {
         return evaluateRule(context.getAttributes());
      }

      Logger.error(TAG, strings[28] + valueType);

      return null;
   }

   // ..................................................................................................................
   // Evaluation
   // ..................................................................................................................

   private Boolean evaluateSimple(final Object contextValue, final boolean firstEvent)
   {
      // Guards the cast-free assumptions below: the configured value must be a String, a Number or
      // null, as fromJson stores for SIMPLE.
      if (valueType != ValueType.SIMPLE)
      {
         throw new IllegalStateException();
      }

      if (contextValue == null)
      {
         Logger.info(TAG, strings[48]);
         return null;
      }

      return compareValues(contextValue, operator, value, firstEvent);
   }

   /**
    * Coerces strings and numbers toward each other before comparing. For example, context 5 with
    * configured "5.0" becomes 5.0 against 5.0, so EQUALS gives TRUE; context "abc" with configured
    * 3 fails to parse, stays a string, and gives null through the type-mismatch branch.
    */
   private static Boolean compareValues(Object contextValue, final Operator operator, Object value, final boolean firstEvent)
   {
      if (contextValue == null)
      {
         return null;
      }

      // Only the configured side is parsed here, and only when the context is numeric, so
      // string-to-string comparisons are never turned into numbers.
      if (contextValue instanceof Number && value instanceof String)
      {
         try
         {
            value = Double.valueOf((String)value);
         }
         catch (final NumberFormatException ignored)
         {
            // Unparsable values are left as they are.
         }
      }

      if (contextValue instanceof String && value instanceof Number)
      {
         try
         {
            contextValue = Double.valueOf((String)contextValue);
         }
         catch (final NumberFormatException ignored)
         {
            // Unparsable values are left as they are.
         }
      }

      if (contextValue instanceof String)
      {
         if (value == null)
         {
            Logger.warn(TAG, strings[63]);
            return null;
         }
         else if (!(value instanceof String))
         {
            Logger.warn(TAG, strings[57] + value + strings[65] + value.getClass() + strings[58]);
            return null;
         }

         return compareStrings((String)contextValue, operator, (String)value, firstEvent);
      }
      else if (contextValue instanceof Number)
      {
         if (value == null)
         {
            Logger.warn(TAG, strings[59]);
            return null;
         }
         else if (!(value instanceof Number))
         {
            Logger.warn(TAG, strings[64] + value + strings[66] + value.getClass() + strings[61]);
            return null;
         }

         final Double contextDouble = ((Number)contextValue).doubleValue();
         final Double optionsDouble = ((Number)value).doubleValue();
         return compareDoubles(contextDouble, operator, optionsDouble);
      }
      else if (contextValue instanceof Boolean && value == null
              && operator == Operator.IS_TRUE)
      {
         final Boolean contextBoolean = (Boolean)contextValue;

         return contextBoolean;
      }
      else if (!(contextValue instanceof Boolean))
      {
         return null;
      }
      else if (!(value instanceof String))
      {
         return null;
      }
      else
      {
         if (value.equals(strings[60]))
         {
            value = true;
         }
         else if (value.equals(strings[62]))
         {
            value = false;
         }
         else
         {
            Logger.warn(TAG, strings[67] + value);
            return null;
         }

         return compareBooleans((Boolean)contextValue, operator, (Boolean)value);
      }
   }

   /**
    * Only EQUALS is defined for booleans; every other operator is logged and gives null.
    */
   private static Boolean compareBooleans(final boolean boolValue, final Operator operator, final boolean expected)
   {
      Logger.verbose(TAG, strings[19] + operatorName(operator) + strings[17] + boolValue + strings[20] + expected);

      if (operator == Operator.EQUALS)
      {
         return boolValue == expected;
      }

      Logger.warn(TAG, strings[18] + operator);

      return null;
   }

   /**
    * Compares with a tolerance of 1e-8. For example, 0.1 + 0.2 against 0.3 differs by about
    * 5.5e-17, so EQUALS is TRUE and GREATER_THAN is FALSE. A difference of exactly EPSILON makes
    * both EQUALS and NOT_EQUALS false. Operators outside the six comparisons give null.
    */
   private static Boolean compareDoubles(final double contextDouble, final Operator operator, final double optionsDouble)
   {
      Logger.verbose(TAG, strings[52] + operatorName(operator) + strings[51] + contextDouble + strings[53] + optionsDouble);

      final double dif = contextDouble - optionsDouble;
      final double EPSILON = 0.00000001;

      if (operator == Operator.EQUALS)
      {
         return Math.abs(dif) < EPSILON;
      }
      else if (operator == Operator.NOT_EQUALS)
      {
         return Math.abs(dif) > EPSILON;
      }
      else if (operator == Operator.GREATER_THAN)
      {
         return dif > EPSILON;
      }
      else if (operator == Operator.GREATER_OR_EQUAL)
      {
         // Written as "greater than minus EPSILON" so that values within the tolerance count as
         // equal and therefore pass.
         return dif > -EPSILON;
      }
      else if (operator == Operator.LESS_THAN)
      {
         return dif < -EPSILON;
      }
      else if (operator == Operator.LESS_OR_EQUAL)
      {
         return dif < EPSILON;
      }

      return null;
   }

   /**
    * Regex operators are handled first, whatever the extractor's match result. Otherwise, when
    * firstEvent is false only case-insensitive EQUALS and NOT_EQUALS are defined, and when it is
    * true all six comparisons go through compareVersions.
    */
   private static Boolean compareStrings(final String contextString, final Operator operator, final String optionsString, final boolean firstEvent)
   {
      Logger.verbose(TAG, strings[13] + operatorName(operator) + strings[12] + contextString + strings[14] + optionsString);

      if (operator == Operator.MATCHES_REGEX)
      {
         return matchesRegex(contextString, optionsString);
      }
      else if (operator == Operator.NOT_MATCHES_REGEX)
      {
         // An invalid pattern gives null, and negating would turn unknown into a definite answer,
         // so null is passed through unchanged.
         final Boolean result = matchesRegex(contextString, optionsString);

         if (result == null)
         {
            return null;
         }

         return !result;
      }

      if (!firstEvent)
      {
         if (operator == Operator.EQUALS)
         {
            // Case-insensitive: "ABC" against "abc" gives TRUE for EQUALS and FALSE for
            // NOT_EQUALS.
            return contextString.toLowerCase().equals(optionsString.toLowerCase());
         }
         else if (operator == Operator.NOT_EQUALS)
         {
            return !contextString.toLowerCase().equals(optionsString.toLowerCase());
         }

         return null;
      }

      try
      {
         if (operator == Operator.EQUALS)
         {
            return compareVersions(contextString, optionsString) == 0;
         }
         else if (operator == Operator.NOT_EQUALS)
         {
            return compareVersions(contextString, optionsString) != 0;
         }
         else if (operator == Operator.GREATER_THAN)
         {
            return compareVersions(contextString, optionsString) > 0;
         }
         else if (operator == Operator.GREATER_OR_EQUAL)
         {
            return compareVersions(contextString, optionsString) >= 0;
         }
         else if (operator == Operator.LESS_THAN)
         {
            return compareVersions(contextString, optionsString) < 0;
         }
         else if (operator == Operator.LESS_OR_EQUAL)
         {
            return compareVersions(contextString, optionsString) <= 0;
         }
         else
         {
            return null;
         }
      }
      catch (final NumberFormatException e)
      {
         Logger.error(TAG, strings[11], e);
         return null;
      }
   }

   /**
    * Case-insensitive whole-string match, because matches() must consume all input: pattern "ab"
    * does not match "abc" but does match "AB". The pattern is compiled on every call.
    */
   private static Boolean matchesRegex(final String contextString, final String pattern)
   {
      try
      {
         return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(contextString).matches();
      }
      catch (final PatternSyntaxException ignored)
      {
         Logger.info(TAG, strings[26] + pattern);

         return null;
      }
   }

   /**
    * Walks compound conditions depth-first and skips null children. Each leaf adds its resolved
    * URL key, and null or empty keys are not added.
    */
   private void collectKeys(final Set<String> keys, final ConfigSnapshot context)
   {
      if (value != null && valueType == ValueType.COMPOUND)
      {
         for (final RuleCondition condition : (List<RuleCondition>)value)
         {
            if (condition != null)
            {
               condition.collectKeys(keys, context);
            }
         }
      }
      else
      {
         final String valueKey = resolveValueKey(context);

         if (valueKey != null && "".compareTo(valueKey) != 0)
         {
            keys.add(valueKey);
         }
      }
   }

   /**
    * Only KeyExtractor conditions yield a key; other extractors give null. The extractor's key is
    * looked up in the configuration's URL templates, and the template is expanded with the
    * snapshot's substitutions and version.
    */
   private String resolveValueKey(final ConfigSnapshot context)
   {
      try
      {
         if (!(extractor instanceof KeyExtractor))
         {
            return null;
         }

         final KeyExtractor keyExtractor = (KeyExtractor)extractor;
         String valueKey = keyExtractor.valueKey();

         if (valueKey != null)
         {
            valueKey = context.getConfiguration().getUrlTemplates().get(valueKey);
         }

         // A null key from the extractor or a key with no template raises SdkException, rethrown
         // unchecked, so getKeys fails as a whole instead of skipping that condition.
         if (valueKey == null)
         {
            throw new SdkException(strings[54]);
         }

         return buildUrl(valueKey, context.getSubstitutions(), context.getVersion());
      }
      catch (final Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Result for one condition tree. It may be empty, and buildUrl gives null when a placeholder
    * has no substitution, which collectKeys then leaves out.
    */
   public Set<String> getKeys(final ConfigSnapshot context)
   {
      final Set<String> keys = new HashSet<>();

      this.collectKeys(keys, context);

      return keys;
   }

   /**
    * Fills placeholders first; if any placeholder has no substitution the whole URL is null.
    * Otherwise the result is parsed as a URL, so a malformed address is rethrown unchecked, and
    * the version is appended as a parameter.
    */
   public static String buildUrl(String url, final Map<String, Object> subs, final int version)
   {
      try
      {
         url = substitutePlaceholders(url, subs);
         if (url == null) return null;
         URL addressUrl = new URL(url);
         addressUrl = appendParams(addressUrl, strings[89], Integer.toString(version));
         return addressUrl.toString();
      }
      catch (final Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Replaces each placeholder, where group 1 of the pattern names a key in subs, with that
    * substitution's string form URL-encoded. One missing key makes the whole result null rather
    * than leaving a placeholder in place.
    */
   static String substitutePlaceholders(String value, final Map<String, Object> subs)
   {
      try
      {
         final Pattern pattern = Pattern.compile(strings[22]);
         Matcher matcher = pattern.matcher(value);
         Object subObj;
         while (matcher.find())
         {
            subObj = subs.get(matcher.group(1));

            if (subObj == null)
            {
               return null;
            }

            String newvalue = URLEncoder.encode(subObj.toString(), strings[21]);
            // The replacement makes a new string, so the matcher is rebuilt on that string before
            // searching again.
            value = matcher.replaceFirst(newvalue);
            // Continue searching after the inserted value.
            final int regionStart = matcher.start(0) + newvalue.length();
            matcher = pattern.matcher(value);
            matcher.region(regionStart, value.length());
         }

         return value;
      }
      catch (final Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Rebuilds the URL from its string form with the encoded name and value added after it;
    * encoding or URL errors are rethrown unchecked.
    */
   static URL appendParams(URL url, String param_name, String param_value)
   {
      try
      {
         String query = url.getQuery();
         String prefix = query != null && query.length() > 0 ? "" : "";

         prefix += URLEncoder.encode(param_name.toString(), strings[49]) + ""
                 + URLEncoder.encode(param_value.toString(), strings[50]);

         return new URL(url.toString() + prefix);
      }
      catch (final Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }


   /**
    * Compares the successive numberPattern matches of both strings as ints, pair by pair, and
    * stops at the first difference. A side with no more matches counts as 0. For example, matches
    * 1,2 against 1,10 give -1 at the second pair, and matches 1,0 against 1 give 0 because the
    * missing pair counts as 0.
    */
   static int compareVersions(final String left, final String right)
   {
      final Matcher lMatcher = numberPattern.matcher(left);
      final Matcher rMatcher = numberPattern.matcher(right);

      boolean lFound = true;
      boolean rFound = true;

      // Runs until both sides are exhausted, so trailing zeros on either side never change the
      // result.
      while (lFound || rFound)
      {
         int lnum = 0;
         lFound = lMatcher.find();
         if (lFound) lnum = Integer.parseInt(lMatcher.group());

         int rnum = 0;
         rFound = rMatcher.find();
         if (rFound) rnum = Integer.parseInt(rMatcher.group());

         if (lnum < rnum) return -1;
         if (lnum > rnum) return 1;
      }
      return 0;
   }

   /**
    * Each configured entry is tried first with equals and then with compareValues for cross-type
    * matches. A null entry or an undecidable comparison makes the result unknown unless a later
    * entry matches. For example, entries [null, "a"] with context "A" and firstEvent false: the
    * null sets unknown, equals fails, and the case-insensitive comparison matches, giving TRUE.
    */
   private Boolean evaluateInList(final Object contextValue, final boolean firstEvent)
   {
      if (valueType != ValueType.LIST)
      {
         throw new IllegalStateException();
      }
      else if (value == null)
      {
         return null;
      }

      final List<Object> list = (List<Object>)value;

      if (contextValue == null)
      {
         Logger.info(TAG, strings[72]);
         return null;
      }

      Logger.verbose(TAG, strings[73] + operatorName(operator) + strings[75] + contextValue + strings[68] + list);

      Boolean foundMatch = false;

      for (final Object valListItem : list)
      {
         if (valListItem == null)
         {
            foundMatch = null;
            Logger.verbose(TAG, strings[69] + contextValue + strings[71]);
         }
         else if (contextValue.equals(valListItem))
         {
            foundMatch = true;
            Logger.verbose(TAG, strings[74] + contextValue + strings[70] + valListItem);
            break;
         }
         else
         {
            // Covers cases where equals fails but the values agree, such as Integer 3 against
            // Double 3.0 or the string "3" against the number 3.
            final Boolean comparison = compareValues(contextValue, Operator.EQUALS, valListItem, firstEvent);

            if (comparison == null)
            {
               foundMatch = null;
            }
            else if (comparison)
            {
               foundMatch = true;
               break;
            }
         }
      }

      if (foundMatch == null)
      {
         return null;
      }
      else if (operator == Operator.NOT_IN_LIST)
      {
         // NOT_IN_LIST negates only a definite result; an unknown result has already returned null
         // above.
         return !foundMatch;
      }
      else if (operator == Operator.IN_LIST)
      {
         return foundMatch;
      }

      return null;
   }

   /**
    * TRUE when the configured set and the context set share at least one element. The context
    * value must be a Set, and string elements are compared with the stringified numbers fromJson
    * stored.
    */
   private Boolean evaluateIntersects(final Object contextValue)
   {
      if (valueType != ValueType.SET)
      {
         throw new IllegalStateException();
      }
      else if (value == null)
      {
         return null;
      }

      final Set<Object> valueSet = (Set<Object>)value;

      if (contextValue == null)
      {
         Logger.info(TAG, strings[81]);
         return null;
      }

      Logger.verbose(TAG, strings[80] + operatorName(operator) + strings[78] + contextValue + strings[79] + valueSet);

      final Set<String> contextSet = (Set<String>)contextValue;
      // Copies the configured set because it is read-only and retainAll would otherwise modify it;
      // on the unmodifiable wrapper that call would throw.
      final Set<Object> checkSet = new HashSet<>(valueSet);

      checkSet.retainAll(contextSet);
      final boolean resultBool = !checkSet.isEmpty();

      return new Boolean(resultBool);
   }

   /**
    * The context value is a list of string maps. The result is TRUE as soon as any of them scores
    * at least 0 against the configured map, and FALSE for an empty list or when none does.
    */
   private Boolean evaluateMapContains(final Object contextValue)
   {
      if (valueType != ValueType.MAP)
      {
         throw new IllegalStateException();
      }
      else if (operator != Operator.MATCHES_ANY_MAP)
      {
         Logger.error(TAG, strings[1] + operator);
         return null;
      }
      else if (value == null)
      {
         return null;
      }

      final Map<String, String> valueMap = (Map<String, String>) value;
      final List<Map<String, String>> contextList = (List<Map<String, String>>) contextValue;

      if (contextValue == null)
      {
         Logger.info(TAG, strings[0]);
         return null;
      }

      Logger.verbose(TAG, strings[4] + operatorName(operator) + strings[3] + contextValue + strings[2] + valueMap);

      Selector queuedEvent = new Selector(valueMap);
      for (final Map<String, String> contextMap : contextList)
      {
         Selector current = new Selector(contextMap);
         if (queuedEvent.score(current, new DefaultComparator()) >= 0)
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Combines child results with three-valued logic. An empty child list gives null, and NOT,
    * IS_NULL and IS_NOT_NULL need exactly one child.
    */
   private Boolean evaluateList(final ConfigSnapshot context)
   {
      if (valueType != ValueType.COMPOUND)
      {
         throw new IllegalStateException();
      }
      else if (value == null)
      {
         return null;
      }

      final List<RuleCondition> ruleConditions = (List<RuleCondition>)value;

      if (ruleConditions.size() < 1)
      {
         Logger.debug(TAG, strings[7]);
         return null;
      }

      if (operator == Operator.AND)
      {
         // Return true iff all items are true
         Boolean foundWrong = true;

         for (final RuleCondition ruleCond : ruleConditions)
         {
            if (ruleCond == null)
            {
               foundWrong = null;
            }
            else
            {
               final Boolean condResult = ruleCond.evaluate(context);

               if (condResult == null)
               {
                  foundWrong = null;
               }
               else if (!condResult)
               {
                  foundWrong = false;
                  break;
               }
            }
         }

         return foundWrong;
      }
      else if (operator == Operator.OR)
      {
         // Return true if any item is true
         Boolean foundRight = false;

         for (final RuleCondition ruleCond : ruleConditions)
         {
            if (ruleCond == null)
            {
               foundRight = null;
            }
            else
            {
               final Boolean condResult = ruleCond.evaluate(context);

               if (condResult == null)
               {
                  foundRight = null;
               }
               else if (condResult)
               {
                  foundRight = true;
                  break;
               }
            }
         }

         return foundRight;
      }
      else if (operator == Operator.NOT)
      {
         // Return the inverse of the first item
         if (ruleConditions.size() != 1)
         {
            Logger.error(TAG, strings[6]);
            return null;
         }

         final RuleCondition ruleCond = ruleConditions.get(0);

         if (ruleCond == null)
         {
            return null;
         }

         final Boolean condResult = ruleCond.evaluate(context);

         // NOT keeps unknown as unknown instead of turning it into TRUE.
         if (condResult == null)
         {
            return null;
         }

         return !condResult;
      }
      else if (operator == Operator.IS_NULL || operator == Operator.IS_NOT_NULL)
      {
         // IS_NULL holds when the one item is missing or has no result; IS_NOT_NULL is the reverse
         if (ruleConditions.size() != 1)
         {
            Logger.error(TAG, strings[8] + operatorName(operator) + strings[5]);
            return null;
         }

         final RuleCondition ruleCond = ruleConditions.get(0);

         if (ruleCond == null)
         {
            return operator == Operator.IS_NULL;
         }

         final Boolean condResult = ruleCond.evaluate(context);

         if (condResult == null)
         {
            return operator == Operator.IS_NULL;
         }

         // Any definite child result, including FALSE, counts as non-null, so IS_NOT_NULL is TRUE
         // for a child that evaluated to FALSE.
         return operator != Operator.IS_NULL;
      }

      return null;
   }

   /**
    * The configured string value names an attribute key. MISSING and PRESENT use lookupValue, so
    * an attribute that exists but holds null, or whose read throws, counts as missing. DEFINED and
    * UNDEFINED only check that the key exists. The two VALUE_IS operators check whether the string
    * parses as an operator and do not read the settings at all.
    */
   private Boolean evaluateRule(final AttributeProvider settings)
   {
      if (value != null && value instanceof String)
      {
         if (operator == Operator.ATTRIBUTE_MISSING)
         {
            return lookupValue((String)value, settings) == null;
         }
         else if (operator == Operator.ATTRIBUTE_PRESENT)
         {
            return lookupValue((String)value, settings) != null;
         }
         else if (operator == Operator.ATTRIBUTE_DEFINED)
         {
            return hasValue((String)value, settings);
         }
         else if (operator == Operator.ATTRIBUTE_UNDEFINED)
         {
            return !hasValue((String)value, settings);
         }
         else if (operator == Operator.VALUE_IS_OPERATOR)
         {
            return parseOperator((String)value) != Operator.INVALID;
         }
         else if (operator == Operator.VALUE_IS_NOT_OPERATOR)
         {
            return parseOperator((String)value) == Operator.INVALID;
         }

         Logger.warn(TAG, strings[9] + operatorName(operator));

         return null;
      }

      // With no string value, the fixed answers treat the attribute as absent: the absence-style
      // operators are TRUE and the presence-style ones are FALSE.
      if (operator == Operator.ATTRIBUTE_MISSING || operator == Operator.ATTRIBUTE_UNDEFINED
              || operator == Operator.VALUE_IS_NOT_OPERATOR)
      {
         return Boolean.TRUE;
      }
      else if (operator == Operator.ATTRIBUTE_PRESENT || operator == Operator.ATTRIBUTE_DEFINED
              || operator == Operator.VALUE_IS_OPERATOR)
      {
         return Boolean.FALSE;
      }

      Logger.warn(TAG, strings[10] + operatorName(operator));

      return null;
   }

   // ..................................................................................................................
   //  Value manipulation
   // ..................................................................................................................

   private Object extractValue(final ConfigSnapshot context)
   {
      if ((valueType != ValueType.SIMPLE) && (valueType != ValueType.LIST)
              && (valueType != ValueType.MAP) && (valueType != ValueType.SET))
      {
         throw new IllegalStateException(strings[45]);
      }

      final Object contextValue = extractor.resolve(context);

      if (contextValue == null)
      {
         extractor.logMismatch();
      }

      return contextValue;
   }

   /**
    * The key is checked for existence first so getValue is only called for present keys. A
    * RuntimeException from the provider is logged and treated as a missing value.
    */
   static Object lookupValue(final String key, final AttributeProvider settings)
   {
      if (!hasValue(key, settings))
      {
         return null;
      }

      try
      {
         final Object value = settings.getValue(key);

         if (value == null)
         {
            Logger.debug(TAG, strings[25] + key);
         }

         return value;
      }
      catch (final RuntimeException ex)
      {
         Logger.error(TAG, strings[23] + key, ex);
         Logger.debug(TAG, strings[24] + key);
         return null;
      }
   }

   private static boolean hasValue(final String key, final AttributeProvider settings)
   {
      final boolean present = settings.contains(key);
      if (!present)
      {
         Logger.debug(TAG, strings[15] + key + strings[16]);
      }
      return present;
   }

   // ..................................................................................................................
   // Operators
   // ..................................................................................................................

   /*-[ Operator String Parsing ]*/

   static Operator parseOperator(final String string)
   {
      final Operator operator = Operator.fromString(string);

      if (operator == Operator.INVALID)
      {
         Logger.error(TAG, strings[47] + string + strings[46]);
      }

      return operator;
   }

   /**
    * Logs when asked to name INVALID but still returns its string form, so toJson can write back
    * conditions whose operator did not parse.
    */
   static String operatorName(final Operator operator)
   {
      if (operator == Operator.INVALID)
      {
         Logger.warn(TAG, strings[76] + operator + strings[77]);
      }

      return operator.toString();
   }

   /*-[ Operator Type Mapping ]-*/

   static ValueType typeOf(final Operator operatorValue)
   {
      if (typeByOperator.containsKey(operatorValue))
      {
         return typeByOperator.get(operatorValue);
      }

      Logger.warn(TAG, strings[56] + operatorValue + strings[55]);

      return ValueType.INVALID;
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
   {
      throw (T)thrown;
   }

   // Reverses the XOR obfuscation of the string table.
   private static String decode(final String encoded)
   {
      // The key cycles with period 5 over character positions, so applying the same operation
      // twice gives back the input. Interning lets equal results share one instance.
      final char[] chars = encoded.toCharArray();

      for (int pos = 0; pos < chars.length; pos++)
      {
         final int key;

         switch (pos % 5)
         {
            case 0:
               key = 45;
               break;
            case 1:
               key = 87;
               break;
            case 2:
               key = 78;
               break;
            case 3:
               key = 8;
               break;
            default:
               key = 78;
               break;
         }

         chars[pos] = (char)(chars[pos] ^ key);
      }

      return new String(chars).intern();
   }

   // ..................................................................................................................
   // State
   // ..................................................................................................................

   private MatchCondition extractor;
   /**
    * Shape depends on valueType: a List of RuleCondition for COMPOUND, a List for LIST, a Set for
    * SET, a Map for MAP, and a String, Number or null for SIMPLE and ATTRIBUTE.
    */
   private Object value;
   private Operator operator;
   private ValueType valueType;
   private SettingsProvider rootContext;

   /**
    * Filled once by the static initializer below and read by fixed index for JSON keys, log texts,
    * the placeholder pattern and charset names.
    */
   static final String[] strings = new String[90];

   /**
    * Decides which evaluate branch and which value shape each operator uses.
    */
   private final static Map<Operator, ValueType> typeByOperator;
   private final static Pattern numberPattern;

   final static String TAG = RuleCondition.class.getSimpleName();

   static
   {
      final String[] encoded = {
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", ""
      };

      // Runs during class initialization, so the table is filled before fromJson or any other
      // method reads it. The encoded array has exactly as many entries as the table.
      for (int index = 0; index < encoded.length; index++)
      {
         strings[index] = decode(encoded[index]);
      }

      // The groups here define the value types: ordinary comparisons are SIMPLE, the two list
      // operators are LIST, INTERSECTS is SET, MATCHES_ANY_MAP is MAP, the logic operators are
      // COMPOUND, and the attribute and operator-name checks are ATTRIBUTE.
      typeByOperator = new HashMap<>();
      typeByOperator.put(Operator.EQUALS, ValueType.SIMPLE);
      typeByOperator.put(Operator.NOT_EQUALS, ValueType.SIMPLE);
      typeByOperator.put(Operator.MATCHES_REGEX, ValueType.SIMPLE);
      typeByOperator.put(Operator.NOT_MATCHES_REGEX, ValueType.SIMPLE);
      typeByOperator.put(Operator.GREATER_THAN, ValueType.SIMPLE);
      typeByOperator.put(Operator.GREATER_OR_EQUAL, ValueType.SIMPLE);
      typeByOperator.put(Operator.LESS_THAN, ValueType.SIMPLE);
      typeByOperator.put(Operator.LESS_OR_EQUAL, ValueType.SIMPLE);
      typeByOperator.put(Operator.IS_TRUE, ValueType.SIMPLE);
      typeByOperator.put(Operator.MATCHES_ANY_MAP, ValueType.MAP);
      typeByOperator.put(Operator.IN_LIST, ValueType.LIST);
      typeByOperator.put(Operator.NOT_IN_LIST, ValueType.LIST);
      typeByOperator.put(Operator.INTERSECTS, ValueType.SET);
      typeByOperator.put(Operator.AND, ValueType.COMPOUND);
      typeByOperator.put(Operator.OR, ValueType.COMPOUND);
      typeByOperator.put(Operator.NOT, ValueType.COMPOUND);
      typeByOperator.put(Operator.IS_NULL, ValueType.COMPOUND);
      typeByOperator.put(Operator.IS_NOT_NULL, ValueType.COMPOUND);
      typeByOperator.put(Operator.ATTRIBUTE_MISSING, ValueType.ATTRIBUTE);
      typeByOperator.put(Operator.ATTRIBUTE_PRESENT, ValueType.ATTRIBUTE);
      typeByOperator.put(Operator.ATTRIBUTE_DEFINED, ValueType.ATTRIBUTE);
      typeByOperator.put(Operator.ATTRIBUTE_UNDEFINED, ValueType.ATTRIBUTE);
      typeByOperator.put(Operator.VALUE_IS_OPERATOR, ValueType.ATTRIBUTE);
      typeByOperator.put(Operator.VALUE_IS_NOT_OPERATOR, ValueType.ATTRIBUTE);
      // Compiled once and shared by all compareVersions calls; a Pattern is safe to share, and
      // each call creates its own Matcher.
      numberPattern = Pattern.compile(decode(""));
   }
}
