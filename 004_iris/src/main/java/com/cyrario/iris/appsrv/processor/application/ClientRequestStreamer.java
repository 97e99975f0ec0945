/*
 * Encodes an outgoing call on the client side. It writes the index of the method's declaring
 * interface, then the method's index within that interface, then each argument through the
 * marshalling streamer cached for that method in the inherited RemoteCallStreamer tables.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.invocation.RemoteCallStreamer;
import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ClientRequestStreamer extends RemoteCallStreamer {

  public ClientRequestStreamer(Class[] interfaces, MarshallingStreamerFactory marshallingFactory, UnmarshallingStreamerFactory unmarshallingFactory) {
    super(interfaces, marshallingFactory, unmarshallingFactory);
  }
  
  public void streamCall(DataBuffer buffer, Method m, Object[] parameters){
    int interfaceIndx =  getInterfaceIndex(m.getDeclaringClass());
    
    // Arrays.binarySearch needs the interface's method array sorted by this same
    // methodComparator_. The index it finds must match the server's method table, which reads it
    // back as the method index.
    int methodIndx = Arrays.binarySearch(interfacesMethods_[interfaceIndx], m,  methodComparator_);
    IMarshallingStreamer[] streamers =  parameterMarshallers[interfaceIndx][methodIndx];
    
    int paramCount = streamers.length;
    buffer.writeInt(interfaceIndx);
    buffer.writeInt(methodIndx);
    for(int i=0;i<paramCount; i++)
      streamers[i].write(buffer, parameters[i]);
  }
}
