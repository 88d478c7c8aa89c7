/*
 * Builds a PNG data URL for a drawable resource by decoding it to a bitmap, re-encoding it as PNG
 * in memory and appending the Base64 text to the prefix.
 */
package ru.selvetix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import biz.source_code.base64Coder.Base64Coder;

public class DrawableSerializer {
  public static String serializeToDataURL(Resources res, int id) {
    String base64 = "data:image/png;base64,";
    
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    Bitmap icon = BitmapFactory.decodeResource(res, id);
    // A resource that cannot be decoded to a bitmap gives null, which is reported as an argument
    // error.
    if(icon == null)
      throw new IllegalArgumentException("No such drawable");
    // PNG is lossless, so the quality value of 100 has no effect.
    icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
    
    return base64 + new String(Base64Coder.encode(stream.toByteArray()));
  }
}
