/*
 * Abstract holder whose subclasses supply the Java version, home and DLL directories, classpath,
 * environment variables and raw metadata taken from a dump. toString asks for each one in a fixed
 * order and builds one printable report from them. Where a subclass returns null for a value, the
 * report shows a placeholder line for it instead.
 */
package com.ibm.jvm.dump;

import java.util.Vector;

/**
 * Class used to contain and display environment data from the dump
 */
public abstract class DvEnvData {
    
    public abstract String javaHomeDir();
    public abstract String javaDllDir();
    public abstract String javaVersion();
    public abstract Vector envVars();
    public abstract String classpath();
    public abstract byte[] getMetadata();
    public String toString(){
        String result = "\nEnvironment data\n================\n";
        byte[] data = getMetadata();
        // A null metadata array drops the metadata line entirely rather than printing a
        // placeholder.
        if (null != data) {
            // The bytes are decoded with the platform default charset.
            String metaData = new String(data);
            result += "\n  Metadata: "+metaData+"\n";
        }
               
        String preStuff = "\n  Java Version   : ";
        String tmpStrg;
        if (null != (tmpStrg = javaVersion())) {
            result += preStuff+tmpStrg;
        } else {
            result += "\n ---No java version information obtained---";
        }
        preStuff = "\n  Java HomeDir   : ";
        if (null != (tmpStrg = javaHomeDir())) {
            result += preStuff+tmpStrg;
        } else {
            result += "\n ---No java home directory obtained---";
        }
        preStuff = "\n  Java DllDir    : ";
        if (null != (tmpStrg = javaDllDir())) {
            result += preStuff+tmpStrg;
        } else {
            result += "\n ---No java dll directory obtained---";
        }
        preStuff = "\n  Java classpath : ";
        if (null != (tmpStrg = classpath())) {
            result += preStuff+tmpStrg;
        } else {
            result += "\n ---No java classpath obtained---";
        }
        Vector environment;
        if (null != (environment = envVars())) {
            result += "\n\n environment ....: \n";
            String stuff;
            // Each element is cast to String, so envVars must hold only Strings or this throws
            // ClassCastException. An empty vector prints only the heading.
            for (int i=0; i < environment.size(); i++) {
                stuff = "\n"+(String)environment.get(i);
                result += stuff;
            }
        } else {
            result += "\n ---No environment variables obtained---";
        }
        return result;
    }
}
