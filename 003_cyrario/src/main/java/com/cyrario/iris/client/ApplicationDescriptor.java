package com.cyrario.iris.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Application descriptor is used to describe an application and its
 * remote interface.
 */
public class ApplicationDescriptor {

    /**
     * TreeMaps keep names sorted, so every packed array comes out ordered by name.
     */
    private TreeMap commands_ = new TreeMap();
    private TreeMap factories_ = new TreeMap();
    private Class[] callbackInterfaces_;
    
    /**
     * Snapshots built once by pack() and never rebuilt, so register all commands and factories
     * before calling any getter that packs.
     */
    private boolean isPacked_;
    private String[] commandNames_;
    private String[] factoryNames_;
    private Class[][] commandInterfaces_;
    private Class[][] factoryInterfaces_;

    public ApplicationDescriptor() {
    }
    
    public void setCommandInterfaces(String name, Class[] interfaces) {
        commands_.put(name, interfaces);
    }

    public void setFactoryInterfaces(String name, Class[] interfaces) {
        factories_.put(name, interfaces);
    }
    
    public void setCallbackInterfaces(Class[] callbackInterfaces) {
        callbackInterfaces_ = callbackInterfaces;
        // Sorts the caller's array in place by class name, so callback order does not depend on
        // registration order; a null array fails here.
        Arrays.sort(callbackInterfaces_, new Comparator() {
            public int compare(Object o1, Object o2) {
                Class callback1 = (Class)o1;
                Class callback2 = (Class)o2;
                return callback1.getName().compareTo(callback2.getName());
            }
        });
    }

    /**
     * @return array of command names
     */
    public String[] getCommandNames() {
        pack();
        return commandNames_;
    }

    /**
     * @param commandName the name of a command
     * @return array of interfaces which declare the command with the specified 
     * name returned from getCommandNames()
     */
    public Class[] getCommandInterfaces(String commandName) {
        // Reads the map directly without packing, so it sees later registrations; returns null for
        // an unknown name.
        return (Class[])commands_.get(commandName);
    }
    
    /**
     * @return array of interface arrays for all declared commands, 
     * every element of returned array corresponds to the command at the same 
     * index in getCommandNames()
     */
    public Class[][] getCommandInterfaces() {
        pack();
        return commandInterfaces_;
    }
    
    /**
     * @return array of factory names
     */
    public String[] getFactoryNames() {
        pack();
        return factoryNames_;
    }

    /**
     * @param factoryName the name of a factory
     * @return Array of factory return types, null if factory does not exist
     */
    public Class[] getFactoryInterfaces(String factoryName) {
        return (Class[])factories_.get(factoryName);
    }

    /**
     * @return Array of return type interface arrays for all declared 
     * factories, every element of returned array corresponds to a factory at
     * the same index in getFactoryNames()
     */
    public Class[][] getFactoryInterfaces() {
        pack();
        return factoryInterfaces_;
    }
    
    /**
     * @return array of client callback interface descriptors (Class objects) for all 
     * callbacks the application uses, i.e. the callbacks passed to it by its clients.
     */
    public Class[] getCallbackInterfaces() {
        return callbackInterfaces_;
    }
    
    private void pack() {
        if(isPacked_) return;
        // keySet() and values() of one TreeMap iterate in the same key order, so index i in the
        // names array matches index i in the interfaces array.
        commandNames_ = (String[])commands_.keySet().toArray(new String[0]);
        factoryNames_ = (String[])factories_.keySet().toArray(new String[0]);
        commandInterfaces_ = (Class[][])commands_.values().toArray(
                                            new Class[0][]);
        factoryInterfaces_ = (Class[][])factories_.values().toArray(
                                            new Class[0][]);
        isPacked_ = true;
    }
}
