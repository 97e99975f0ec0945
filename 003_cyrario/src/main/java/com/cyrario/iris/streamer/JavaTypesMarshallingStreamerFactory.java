/*
 * Holds one process-wide table mapping built-in Java types to the streamers that write them. The
 * constructor fills the table once, when the class is initialised, and instance() hands out that
 * single object. After that the table is only read through getStreamer, which returns null for any
 * class it lacks. For each of the eight primitive kinds, one streamer serves both the primitive
 * class and its wrapper, and a second serves the primitive array. String has its own entry, so the
 * table ends with 25 keys.
 */
package com.cyrario.iris.streamer;

import com.cyrario.iris.streamer.primitive.BooleanArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.BooleanMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ByteArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ByteMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.CharArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.CharMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.DoubleArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.DoubleMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.FloatArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.FloatMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.IntArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.IntMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.LongArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.LongMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ShortArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ShortMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.StringMarshallingStreamer;

import java.lang.reflect.Array;
import java.util.HashMap;

public class JavaTypesMarshallingStreamerFactory {
    
    /**
     * Created eagerly during class initialisation, so the table is complete before any caller can
     * reach instance(). The constructor is private, so this is the only instance.
     */
    private static JavaTypesMarshallingStreamerFactory instance_ = 
	new JavaTypesMarshallingStreamerFactory();
    /**
     * Keyed by Class objects, with IMarshallingStreamer values shared by every caller of the
     * factory. Only the constructor writes to it.
     */
    private HashMap streamers_ = new HashMap(17);
    
    private JavaTypesMarshallingStreamerFactory() {
	// Byte.TYPE is the primitive class byte and Byte.class is its wrapper. Both keys point to the
	// same streamer, so a byte argument and a boxed Byte are written the same way.
	ByteMarshallingStreamer byteStreamer = new ByteMarshallingStreamer();
	streamers_.put(Byte.TYPE, byteStreamer);
	streamers_.put(Byte.class, byteStreamer);
	
	ByteArrayMarshallingStreamer byteArrayStreamer = 
	    new ByteArrayMarshallingStreamer();
	// Array.newInstance(Byte.TYPE, 0).getClass() yields the class byte[]. Only primitive arrays
	// get keys here, so an array of wrappers such as Byte[], or of String, finds no entry and
	// getStreamer returns null for it.
	streamers_.put(Array.newInstance(Byte.TYPE, 0).getClass(),
	    byteArrayStreamer);
	
	ShortMarshallingStreamer shortStreamer = new ShortMarshallingStreamer();
	streamers_.put(Short.TYPE, shortStreamer);
	streamers_.put(Short.class, shortStreamer);
	
	ShortArrayMarshallingStreamer shortArrayStreamer = 
	    new ShortArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Short.TYPE, 0).getClass(),
	    shortArrayStreamer);
	
	IntMarshallingStreamer intStreamer = new IntMarshallingStreamer();
	streamers_.put(Integer.TYPE, intStreamer);
	streamers_.put(Integer.class, intStreamer);
	
	IntArrayMarshallingStreamer intArrayStreamer = 
	    new IntArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Integer.TYPE, 0).getClass(),
	    intArrayStreamer);
	
	LongMarshallingStreamer longStreamer = new LongMarshallingStreamer();
	streamers_.put(Long.TYPE, longStreamer);
	streamers_.put(Long.class, longStreamer);
	
	LongArrayMarshallingStreamer longArrayStreamer =
	    new LongArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Long.TYPE, 0).getClass(),
	    longArrayStreamer);
	
	FloatMarshallingStreamer floatStreamer = 
	    new FloatMarshallingStreamer();
	streamers_.put(Float.TYPE, floatStreamer);
	streamers_.put(Float.class, floatStreamer);
	
	FloatArrayMarshallingStreamer floatArrayStreamer = 
	    new FloatArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Float.TYPE, 0).getClass(),
	    floatArrayStreamer);
	
	DoubleMarshallingStreamer doubleStreamer = 
	    new DoubleMarshallingStreamer();
	streamers_.put(Double.TYPE, doubleStreamer);
	streamers_.put(Double.class, doubleStreamer);
	
	DoubleArrayMarshallingStreamer doubleArrayStreamer =
	    new DoubleArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Double.TYPE, 0).getClass(),
	    doubleArrayStreamer);
	
	BooleanMarshallingStreamer booleanStreamer = 
	    new BooleanMarshallingStreamer();
	streamers_.put(Boolean.TYPE, booleanStreamer);
	streamers_.put(Boolean.class, booleanStreamer);
	
	BooleanArrayMarshallingStreamer booleanArrayStreamer = 
	    new BooleanArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Boolean.TYPE, 0).getClass(),
	    booleanArrayStreamer);
	
	CharMarshallingStreamer charStreamer = new CharMarshallingStreamer();
	streamers_.put(Character.TYPE, charStreamer);
	streamers_.put(Character.class, charStreamer);
	
	CharArrayMarshallingStreamer charArrayStreamer = 
	    new CharArrayMarshallingStreamer();
	streamers_.put(Array.newInstance(Character.TYPE, 0).getClass(),
	    charArrayStreamer);
	
	// String is the one reference type mapped here; having no primitive form, it takes a single
	// key.
	streamers_.put(String.class, new StringMarshallingStreamer());
    }
    
    /**
     * Plain lookup by exact Class, so subclasses and implemented interfaces do not match. An
     * unmapped class, or null, yields null.
     */
    public synchronized IMarshallingStreamer getStreamer(Class cls) {
	return (IMarshallingStreamer)streamers_.get(cls);
    }
    
    /**
     * Returns the shared instance built at class initialisation; there is no lazy creation and so
     * nothing to lock here.
     */
    public static JavaTypesMarshallingStreamerFactory instance() {
	return instance_;
    }
}
