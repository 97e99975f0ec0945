/*
 * Finds the streamer that reads a given class from a buffer. Built-in types come from the shared
 * table, and other arrays get a new array streamer. Remaining classes get an object streamer
 * cached in this factory.
 */
package com.cyrario.iris.streamer;

import com.cyrario.iris.streamer.primitive.ObjectArrayUnmarshallingStreamer;
import com.cyrario.iris.streamer.primitive.ObjectUnmarshallingStreamer;

import java.util.HashMap;

public class UnmarshallingStreamerFactory {

    private static JavaTypesUnmarshallingStreamerFactory javaUnmarshallers_ =
       JavaTypesUnmarshallingStreamerFactory.instance();
    private HashMap streamers_ = new HashMap(128);

    public synchronized IUnmarshallingStreamer getStreamer(Class cls) {
	IUnmarshallingStreamer streamer =
            javaUnmarshallers_.getStreamer(cls);
	if (streamer != null) {
           return streamer;
	}
	// Only arrays missing from the shared table arrive here, for example Long[] or String[]. The
	// array streamer is rebuilt on every call rather than cached.
	if (cls.isArray()) {
	    Class elementCls = cls.getComponentType();
            return new ObjectArrayUnmarshallingStreamer(
                elementCls, this);
	} else {
	   streamer = (IUnmarshallingStreamer)streamers_.get(cls);
	   if (streamer == null) {
	      streamer = createStreamer(cls);
	   }
	   return streamer;
	}
    }

    private IUnmarshallingStreamer createStreamer(Class cls) {
	ObjectUnmarshallingStreamer streamer =
                new ObjectUnmarshallingStreamer(cls);
	// Stored before buildStreamer runs, so a request for this class made while building finds this
	// instance rather than creating another.
	streamers_.put(cls, streamer);
	streamer.buildStreamer(this);
	return streamer;
    }
}
