/*
 * Serves factory objects whose methods return further server-side objects. The constructor
 * classifies every method of every interface once. Void methods get neither a marshaller nor a
 * proxy index, primitive returns get a marshaller, and any other return type is registered with
 * the shared DynamicCommandProxyRegistry, which yields a proxy index. makeCall reads the method
 * index, unmarshals the arguments and invokes the factory. For object results it stores the
 * returned object in that proxy's per-connection table and replies with its slot number, which the
 * client then uses to address the object.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.client.IReturnCodes;
import com.cyrario.iris.invocation.InterfacesImplementor;
import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.Method;

public class DynCommandFactoryProxy extends InterfacesImplementor {
    private DynamicCommandProxyRegistry commandRegistry_;
    private Object factoryObject_;
    /**
     * For each interface and method, this holds the registry index of the proxy serving the
     * returned type, or -1 for void and primitive returns.
     */
    private int[][] dynamicCommandProxyIdx;        

    // Cache of marshalling and unmarshalling streamers
    private IMarshallingStreamer[][] returnMarshallers;        // may contain null
    private IUnmarshallingStreamer[][][] parameterUnmarshallers;

    private DataBuffer output_ = new DataBuffer();
    
    public DynCommandFactoryProxy(
    		Class[] factoryInterfaces, 
    		Object factoryObject,
    		DynamicCommandProxyRegistry commandRegistry,
        MarshallingStreamerFactory marshallingFactory,
        UnmarshallingStreamerFactory unmarshallingFactory) {
      super(factoryInterfaces);
      commandRegistry_ = commandRegistry;
      factoryObject_ = factoryObject;
  
      // interfaces_ and interfacesMethods_ come from InterfacesImplementor. Null slots of
      // interfaces_ are skipped and leave null rows in all three tables.
      int interfacesCount = interfaces_.length;
        
      // init Marshaling streamers, to marshal return values for all methods of all interfaces in the factory
      returnMarshallers = new IMarshallingStreamer[interfacesCount][];
      dynamicCommandProxyIdx = new int[interfacesCount][];
      parameterUnmarshallers = new IUnmarshallingStreamer[interfacesCount][][];        
      
      for(int i = 0; i < interfacesCount; i++){
        if(interfaces_[i] != null){
          int methodsCount = interfacesMethods_[i].length;
          returnMarshallers[i] = new IMarshallingStreamer[methodsCount];
          dynamicCommandProxyIdx[i] = new int[methodsCount];
          parameterUnmarshallers[i] = new IUnmarshallingStreamer[methodsCount][];
          for(int j = 0; j < methodsCount; j++){

              Method m = interfacesMethods_[i][j];

              // primitives are marshalled directly, other objects are registered as dynamic commands
              Class returnType = m.getReturnType();
              if(returnType.equals(void.class)){
                returnMarshallers[i][j] = null;
                dynamicCommandProxyIdx[i][j] = -1;
              } else
              if(returnType.isPrimitive()){
                returnMarshallers[i][j] = marshallingFactory.getStreamer(returnType);
                dynamicCommandProxyIdx[i][j] = -1;
              } else {
                returnMarshallers[i][j] = null;
                // An interface return type registers just that interface. A class return type
                // registers the interfaces its class declares directly. The registry reuses a
                // proxy for an identical ordered name list, so methods returning the same type
                // share one index.
                if(returnType.isInterface()){
                    dynamicCommandProxyIdx[i][j] = commandRegistry_.registerDynamicCommand(
                		new Class[] {returnType},
                		marshallingFactory,
                		unmarshallingFactory);
                  } else {
                    dynamicCommandProxyIdx[i][j] = commandRegistry_.registerDynamicCommand(
                        returnType.getInterfaces(),
                        marshallingFactory,
                        unmarshallingFactory);
                        
                  }  
              }
              
              // prepare unmarshalling streamers for method's parameters
              
              Class[] parameterTypes = m.getParameterTypes();
              int nParams = parameterTypes.length;
              parameterUnmarshallers[i][j] = new IUnmarshallingStreamer[nParams];
              for(int k = 0; k < nParams; k++){
                // Every parameter gets an unmarshaller whatever the return kind, so arguments are
                // decoded the same way in all three cases.
                parameterUnmarshallers[i][j][k] = unmarshallingFactory.getStreamer(parameterTypes[k]);
              }
            }
          }
        }
    }

    /**
     * The caller has already read the interface index, so the buffer is positioned at the method
     * index.
     */
    public byte[] makeCall(int interfaceIndex, DataBuffer buffer) {
      // deserialize parameters
      int methodIndex = buffer.readInt();
      IUnmarshallingStreamer[] unmarshallers = parameterUnmarshallers[interfaceIndex][methodIndex];
      IMarshallingStreamer returnMarshaller = returnMarshallers[interfaceIndex][methodIndex];
      Method m = interfacesMethods_[interfaceIndex][methodIndex];
      
      int paramCount = unmarshallers.length;
      Object[] params = new Object[paramCount];
      for(int i = 0; i < paramCount; i++){
        params[i] = unmarshallers[i].read(buffer);
      }
      
      //execute server command
      Object response;
      try{
        response = m.invoke(factoryObject_,params);
      }catch(Throwable t) {
        // A failing method that returns an object has no marshaller but has a proxy index, so it
        // also gets a COMMAND_FAILED block; only void methods get no reply.
        if(returnMarshaller != null || dynamicCommandProxyIdx[interfaceIndex][methodIndex] >= 0) {
          synchronized(output_){
            // command failed, send error response
            output_.reset();
            output_.writeInt(4);           // size of data in this block
            output_.writeInt(IReturnCodes.COMMAND_FAILED); // status code
            return output_.toByteArray();
          }
        } else {
          // void command
          return null;
        }
      }

      // request return values
      int index = dynamicCommandProxyIdx[interfaceIndex][methodIndex];
      // Example: a method whose return type is registered at proxy index 2, returning a non-null
      // object stored in slot 5, produces a 12-byte block of 8, OK and 5.
      if(index >= 0){
        // command returns dynamic command(s)
        DynCommandProxy dynProxy = commandRegistry_.getDynCommandProxy(index);
        int dynIndex = -1;
        if(response != null){
          // The object goes into the table of the current connection, as the proxy resolves it. A
          // null result is not stored and the client receives -1.
          dynIndex = dynProxy.addDynamicCommand(response);
        }
        synchronized(output_){
          // return the index of the dynamic command
          output_.reset();
          // The size 8 counts the status and the slot number.
          output_.writeInt(8);             // number of bytes in this block
          output_.writeInt(IReturnCodes.OK); // status code
          output_.writeInt(dynIndex);      // dynamic command  
          return output_.toByteArray();
        }
      } else if(returnMarshaller != null){
        synchronized(output_){
          // marshall the result
          output_.position(8);
          // Same layout as CommandProxy: the payload starts at offset 8, then the size (position
          // minus 4) and the status fill the reserved header.
          returnMarshaller.write(output_, response);
  
          // prepend size & status
          output_.writeInt(0, output_.position() - 4);
          output_.writeInt(4, IReturnCodes.OK);
          return output_.toByteArray();
        }
      } else {
        // void return
        return null;
      }
    }
}
