/*
 * Runs calls on a single server command object. It reads a method index, unmarshals the arguments
 * with the inherited per-method streamers and invokes the method reflectively. It then encodes the
 * outcome as a reply block: a size int, a status int and the marshalled return value. The caller
 * has already read the interface index and passes it in. All calls on one proxy share a single
 * DataBuffer, guarded by locking it.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.client.IReturnCodes;
import com.cyrario.iris.invocation.ImplementationProxy;
import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.Method;

public class CommandProxy extends ImplementationProxy{
  private Object command_;
  private DataBuffer output_ = new DataBuffer();
  
  public CommandProxy(Object command, 
                      MarshallingStreamerFactory marshallingFactory,
                      UnmarshallingStreamerFactory unmarshallingFactory
                     ) {
    // Only the interfaces the command's class declares directly are used, as Class.getInterfaces
    // returns them.
    this(command.getClass().getInterfaces(), command, marshallingFactory, unmarshallingFactory);
  }

  public CommandProxy(Class[] interfaces,
                      Object command, 
                      MarshallingStreamerFactory marshallingFactory,
                      UnmarshallingStreamerFactory unmarshallingFactory
                     ) {
    super(interfaces, marshallingFactory, unmarshallingFactory);
    command_ = command;
  }

  public byte[] makeCall(int interfaceId, DataBuffer buffer) {
    // deserialize parameters
    int methodIndex = buffer.readInt();
    IUnmarshallingStreamer[] unmarshallers = parameterUnmarshallers[interfaceId][methodIndex];
    IMarshallingStreamer returnMarshaller = returnMarshallers[interfaceId][methodIndex];
    Method m = interfacesMethods_[interfaceId][methodIndex];
    
    int paramCount = unmarshallers.length;
    Object[] params = new Object[paramCount];
    for(int i = 0; i < paramCount; i++){
      params[i] = unmarshallers[i].read(buffer);
    }
    
    //execute server command
    Object response;
    // Any throwable from invoke, including one that wraps the command's own exception, becomes a
    // COMMAND_FAILED block. Methods without a return marshaller get no reply either way.
    try{
      response = m.invoke(command_,params);
    }catch(Throwable t) {
      if(returnMarshaller != null) {
        // The bytes are copied out before the lock is released, so a concurrent call cannot reset
        // the shared buffer under this reply.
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
    
    if(returnMarshaller != null){
      synchronized(output_){
        // marshall the result
        output_.position(8);
        // Writing starts at offset 8 to leave room for size and status. The size counts status
        // plus payload: a 4-byte int result ends at position 12, so 12 - 4 = 8 is stored at offset
        // 0.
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
