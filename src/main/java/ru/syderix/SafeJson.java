/*
 * Checks raw JSON text before org.json parses it. It rejects null, overlong text, nesting deeper
 * than 16 levels, unbalanced brackets and unterminated strings.
 */
package ru.syderix;

import java.io.IOException;

import org.json.JSONObject;

public final class SafeJson {
  public static JSONObject object(String text, int maximumCharacters) throws Exception {
    if (text == null || text.length() > maximumCharacters) {
      throw new IOException("Слишком большой ответ");
    }
    int depth = 0;
    boolean string = false;
    boolean escaped = false;
    // Brackets inside string literals are ignored. A backslash makes the next character inert, so
    // an escaped quote does not end the string.
    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);
      if (string) {
        if (escaped) {
          escaped = false;
        } else if (character == '\\') {
          escaped = true;
        } else if (character == '"') {
          string = false;
        }
      } else if (character == '"') {
        string = true;
      } else if (character == '{' || character == '[') {
        // Objects and arrays count alike; "{\"a\":[1]}" peaks at depth 2.
        depth++;
        if (depth > 16) {
          throw new IOException("Слишком сложный формат данных");
        }
      } else if ((character == '}' || character == ']') && --depth < 0) {
        throw new IOException("Повреждённые данные");
      }
    }
    if (string || depth != 0) {
      throw new IOException("Повреждённые данные");
    }
    // The scan only checks structure; JSONObject still does the real parse and throws on other
    // syntax errors.
    return new JSONObject(text);
  }
}
