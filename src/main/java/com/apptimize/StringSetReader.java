/*
 * Reads an input stream as a JSON array of strings and returns them as a set. The whole stream is
 * read by StreamUtil.readAll and decoded with the charset named by strings[1]. A parse failure is
 * logged and yields null, and any other throwable is rethrown unchanged. The three-entry table is
 * filled in index order 0 to 2, each character XORed with a five-entry key chosen by its position
 * modulo 5.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetReader extends ResponseReader<Set<String>> {
  /**
   * Hides the superclass field of the same name; the constructor sets both to the same loader.
   */
  final ResourceLoader loader;
  private static final String[] strings;
  static {
    String[] ss = new String[3];
    String[] ss_ = ss;
    int ss_i = 0;
    String s = "";
    int i = -1;
    l1:
    while (true) {
      int j = i;
      char[] chars = s.toCharArray();
      int length;
      int i2 = (length = chars.length) == 1 ? 0 : 1;
      int i3 = 0;
      while (true) {
        if (i2 == 0) {
          char[] chars_ = chars;
          int chars_i = i3;
          while (true) {
            char c = chars_[chars_i];
            char c2;
            switch (i3 % 5) {
              case 0:
                c2 = 'm';
                break;
              case 1:
                c2 = 'i';
                break;
              case 2:
                c2 = 19;
                break;
              case 3:
                c2 = '!';
                break;
              default:
                c2 = ',';
                break;
            }
            chars_[chars_i] = (char) (c ^ c2);
            i3 += 1;
            if (length == 0) {
              chars_ = chars;
              chars_i = length;
            } else {
              break;
            }
          }
          i2 = 1;
        } else if (length > i3) {
          i2 = 0;
        } else {
          String intern = new String(chars).intern();
          switch (j) {
            case 0:
                  ss_[ss_i] = intern;
                  ss_ = ss;
                  ss_i = 2;
                  s = "";
                  i = 1;
                  break;
            case 1:
                  ss_[ss_i] = intern;
                  break l1;
            default:
                  ss_[ss_i] = intern;
                  ss_ = ss;
                  ss_i = 1;
                  s = "";
                  i = 0;
                  continue l1;
          }
          continue l1;
        }
      }
    }
    strings = ss;
  }

  /**
   * first holds the given URL and fourth a fixed table entry, while second and third stay null
   * from the superclass constructor.
   */
  public StringSetReader(ResourceLoader rl, String triggeredUrl) {
    super(rl, null);
    loader = rl;
    first = triggeredUrl;
    fourth = strings[2];
  }
  
  @Override
  public Set<String> read(InputStream is) {
      try {
          boolean debugEnabled = ResourceLoader.debugEnabled;
          try {
              JSONArray jsonArray = new JSONArray(new String(StreamUtil.readAll(is), strings[1]));
              // A HashSet drops duplicates: ["a","b","a"] gives {a, b}, and an empty array gives
              // an empty set.
              Set ss = new HashSet();
              if (jsonArray != null) {
                  int j = 0;
                  // The loop repeats only while ResourceLoader.debugEnabled is false. When it is
                  // true, the returned set holds at most the first element.
                  do {
                      if (j == jsonArray.length()) {
                          return ss;
                      }
                      ss.add(jsonArray.getString(j));
                      j++;
                  } while (!debugEnabled);
              }

              return ss;
          } catch (JSONException e) {
              Logger.error(ResourceLoader.tag, strings[0]);
              return null;
          }
      } catch (Throwable throwable) {
          // Checked exceptions, such as UnsupportedEncodingException from an unknown charset name,
          // pass through here without being declared.
          throw rethrow(throwable);
      }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
