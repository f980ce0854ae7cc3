/*
 * Normalizes an artwork reference into either a base64 image data URI or an absolute http or https
 * URL resolved against a base. Every rejected or unparseable input becomes the empty string, so
 * callers test only for emptiness.
 */
package com.zenvobex.android;

import java.net.URL;
import java.util.Locale;

public final class HorizonArtwork {
   private HorizonArtwork() {
   }

   public static boolean embedded(String value) {
      // Accepts png, jpg, jpeg, gif or webp in any letter case, allows whitespace inside the
      // payload, and caps the whole string at 16777216 characters.
      return value != null && value.matches("(?is)^data:image/(?:png|jpe?g|gif|webp);base64,[a-z0-9+/=\\s]+$") && value.length() <= 16777216;
   }

   public static String resolve(String base, String path) {
      String resolved = "";
      String trimmed;
      if(path == null) {
         trimmed = resolved;
      } else {
         trimmed = path.trim();
         // Blank input and the literal text null in any case both yield the empty string.
         if(trimmed.length() != 0 && !trimmed.equalsIgnoreCase("null")) {
            String dataPrefix = "data:";
            String lower = trimmed.toLowerCase(Locale.US);
            if(lower.startsWith(dataPrefix)) {
               // The data prefix is matched case-insensitively, but the value returned keeps its
               // original case.
               if(!embedded(trimmed)) {
                  trimmed = resolved;
               }

               return trimmed;
            } else {
               try {
                  // The trailing slash, added when base lacks one, makes a relative path resolve
                  // under base rather than replace its last segment. A null base becomes the text
                  // null, which fails to parse.
                  StringBuilder builder = new StringBuilder(String.valueOf(base));
                  String baseText = builder.toString().endsWith("/") ? builder.toString() : builder.append("/").toString();
                  URL baseUrl = new URL(baseText);
                  URL url = new URL(baseUrl, trimmed);
                  String protocol = url.getProtocol();
                  boolean isHttp = protocol.equals("http");
                  boolean supported;
                  if(isHttp) {
                     supported = true;
                  } else if(protocol.equals("https")) {
                     supported = true;
                  } else {
                     supported = false;
                  }

                  int hostLength = url.getHost().length();
                  // Other schemes such as file or ftp, and URLs without a host, give the empty
                  // string.
                  if(supported && hostLength > 0) {
                     resolved = url.toString();
                  }

                  return resolved;
               } catch(Exception e) {
                  return "";
               }
            }
         } else {
            trimmed = "";
         }
      }

      return trimmed;
   }
}
