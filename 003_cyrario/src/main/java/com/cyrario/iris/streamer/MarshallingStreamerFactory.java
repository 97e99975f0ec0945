/*
 * Finds the streamer that writes a given class. Built-in Java types come from the shared table,
 * and arrays the table lacks get a fresh array streamer. Any other class gets an object streamer
 * cached per factory.
 */
package com.cyrario.iris.streamer;

import com.cyrario.iris.streamer.primitive.ObjectArrayMarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ObjectMarshallingStreamer;

import java.util.HashMap;

public class MarshallingStreamerFactory {

    private static JavaTypesMarshallingStreamerFactory javaMarshallers_ = 
       JavaTypesMarshallingStreamerFactory.instance();
    private HashMap streamers_ = new HashMap(128);

    public synchronized IMarshallingStreamer getStreamer(Class cls) {
	IMarshallingStreamer streamer = 
            javaMarshallers_.getStreamer(cls);
	if (streamer != null) {
           return streamer;
	}
	// Reached only for arrays the shared table lacks, such as Integer[] or String[]. A new
	// streamer is made on each call and never cached.
	if (cls.isArray()) {
	    Class elementCls = cls.getComponentType();
            return new ObjectArrayMarshallingStreamer(
                elementCls, this);
	} else {
	   streamer = (IMarshallingStreamer)streamers_.get(cls);
	   if (streamer == null) {
	      streamer = createStreamer(cls);
	   }
	   return streamer;
	}
    }

    private IMarshallingStreamer createStreamer(Class cls) {
	ObjectMarshallingStreamer streamer = new ObjectMarshallingStreamer(cls);
	// Cached before buildStreamer runs, so a lookup of the same class during building returns this
	// instance instead of creating another.
	streamers_.put(cls, streamer);
	streamer.buildStreamer(this);
	return streamer;
    }
}
