/*
 * Holds one process-wide table mapping built-in Java types to the streamers that read them back
 * from a buffer. The private constructor fills the table once, when the class is initialised, and
 * instance() returns that single object. Afterwards the table is only read, through getStreamer,
 * which returns null for any class without an entry. Each of the eight primitive kinds has one
 * streamer shared by the primitive class and its wrapper, plus one for the primitive array. String
 * adds one more key, giving 25.
 */
package com.cyrario.iris.streamer;

import com.cyrario.iris.streamer.primitive.BooleanArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.BooleanUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ByteArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ByteUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.CharArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.CharUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.DoubleArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.DoubleUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.FloatArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.FloatUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.IntArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.IntUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.LongArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.LongUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ShortArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ShortUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.StringUnmarshallingStreamer;

import java.lang.reflect.Array;
import java.util.HashMap;

public class JavaTypesUnmarshallingStreamerFactory {
   
   /**
    * Built eagerly at class initialisation, so every entry exists before instance() can be called.
    * Because the constructor is private, no second table can be made.
    */
   private static JavaTypesUnmarshallingStreamerFactory instance_ =
      new JavaTypesUnmarshallingStreamerFactory();
   /**
    * Maps a Class to the IUnmarshallingStreamer that rebuilds values of it. It is written only in
    * the constructor, and its streamer objects are handed to every caller.
    */
   private HashMap streamers_ = new HashMap(17);

   private JavaTypesUnmarshallingStreamerFactory() {
      // The primitive class Byte.TYPE and the wrapper Byte.class share one reader, so a byte
      // parameter and a Byte field are read back from the same bytes in the same way.
      ByteUnmarshallingStreamer byteStreamer = new ByteUnmarshallingStreamer();
      streamers_.put(Byte.TYPE, byteStreamer);
      streamers_.put(Byte.class, byteStreamer);

      ByteArrayUnmarshallingStreamer byteArrayStreamer =
         new ByteArrayUnmarshallingStreamer();
      // The key is the class byte[], obtained by creating an empty byte array and asking for its
      // class. Arrays of wrappers such as Short[], and arrays of String, are not keyed and so
      // return null from getStreamer.
      streamers_.put(Array.newInstance(Byte.TYPE, 0).getClass(),
         byteArrayStreamer);

      ShortUnmarshallingStreamer shortStreamer = new ShortUnmarshallingStreamer();
      streamers_.put(Short.TYPE, shortStreamer);
      streamers_.put(Short.class, shortStreamer);

      ShortArrayUnmarshallingStreamer shortArrayStreamer =
         new ShortArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Short.TYPE, 0).getClass(),
         shortArrayStreamer);

      IntUnmarshallingStreamer intStreamer = new IntUnmarshallingStreamer();
      streamers_.put(Integer.TYPE, intStreamer);
      streamers_.put(Integer.class, intStreamer);

      IntArrayUnmarshallingStreamer intArrayStreamer =
         new IntArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Integer.TYPE, 0).getClass(),
         intArrayStreamer);

      LongUnmarshallingStreamer longStreamer = new LongUnmarshallingStreamer();
      streamers_.put(Long.TYPE, longStreamer);
      streamers_.put(Long.class, longStreamer);

      LongArrayUnmarshallingStreamer longArrayStreamer =
         new LongArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Long.TYPE, 0).getClass(),
         longArrayStreamer);

      FloatUnmarshallingStreamer floatStreamer =
         new FloatUnmarshallingStreamer();
      streamers_.put(Float.TYPE, floatStreamer);
      streamers_.put(Float.class, floatStreamer);

      FloatArrayUnmarshallingStreamer floatArrayStreamer =
         new FloatArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Float.TYPE, 0).getClass(),
         floatArrayStreamer);

      DoubleUnmarshallingStreamer doubleStreamer =
         new DoubleUnmarshallingStreamer();
      streamers_.put(Double.TYPE, doubleStreamer);
      streamers_.put(Double.class, doubleStreamer);

      DoubleArrayUnmarshallingStreamer doubleArrayStreamer =
         new DoubleArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Double.TYPE, 0).getClass(),
         doubleArrayStreamer);

      BooleanUnmarshallingStreamer booleanStreamer =
         new BooleanUnmarshallingStreamer();
      streamers_.put(Boolean.TYPE, booleanStreamer);
      streamers_.put(Boolean.class, booleanStreamer);

      BooleanArrayUnmarshallingStreamer booleanArrayStreamer =
         new BooleanArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Boolean.TYPE, 0).getClass(),
         booleanArrayStreamer);

      CharUnmarshallingStreamer charStreamer = new CharUnmarshallingStreamer();
      streamers_.put(Character.TYPE, charStreamer);
      streamers_.put(Character.class, charStreamer);

      CharArrayUnmarshallingStreamer charArrayStreamer =
         new CharArrayUnmarshallingStreamer();
      streamers_.put(Array.newInstance(Character.TYPE, 0).getClass(),
         charArrayStreamer);

      // String is the only non-primitive type in the table. It has no primitive twin, so it gets a
      // single key.
      streamers_.put(String.class, new StringUnmarshallingStreamer());
   }

   /**
    * Looks the class up by exact identity as a map key. An interface or superclass of a mapped
    * type does not match, and an unknown class or null returns null.
    */
   public synchronized IUnmarshallingStreamer getStreamer(Class cls) {
      return (IUnmarshallingStreamer)streamers_.get(cls);
   }

   /**
    * Gives out the one shared table created at class initialisation.
    */
   public static JavaTypesUnmarshallingStreamerFactory instance() {
      return instance_;
   }
}
