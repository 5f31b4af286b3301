/*
 * Command-line tool that writes Java source for a class implementing a given interface. The
 * constructor runs handleArgs, which fills the interface, generated-name and side fields, then
 * writes the file only on success. The header, dispatch body and footer are written in that order
 * and together form one callback method. That method treats data as a List whose first element is
 * a method name and whose rest are arguments. It calls the matching public
 * ReflectableMethod-annotated method on this.
 */
package com.jalvetec.reflect;

import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * This class generates a reflection code required for remote HTTP calls
 * for an interface that extends either {@link com.jalvetec.net.http.client.WsHttpClientUpdateable}
 * or {@link com.jalvetec.net.http.server.WsHttpServerUpdateable} interfaces.  
 */
public class ReflectionCodeGenerator
{
  /**
   * Emitted verbatim as the generated method's signature; the body and footer refer to its
   * parameter names data, handler, requestID, sourceAppID and opcode, so renaming them breaks the
   * output.
   */
  public static final String CLIENT_PROTOTYPE =
                             "public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) throws Exception";

  public static final String SERVER_PROTOTYPE =
                             "public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID, OpCode opcode, Object data) throws Exception";

  private String interfaceName = null;
  private Class<?> interfaceClass  = null; 
  private String genClassName  = null;

  /**
   * Both sides can be true at once; the writers then follow serverSide.
   */
  private boolean clientSide = false;
  private boolean serverSide = false;
  
  public ReflectionCodeGenerator(String args[])
             throws ClassNotFoundException,
                    IOException
  {
    // Nothing is written when arguments are missing or the interface fails validation.
    if (handleArgs(args))
    {
      writeGeneratedCode();
    }
  }
  
  private boolean handleArgs(String args[])
          throws ClassNotFoundException
  {
    boolean success = true;
    
    if (args.length == 0)
    {
      System.out.println("Usage: ReflectionCodeGenerator <interface> [generetad class name]");
      success = false;
    }
    else
    {
      interfaceName = args[0];
      // An unknown class name throws ClassNotFoundException out of the constructor and main.
      interfaceClass = Class.forName(interfaceName);
      
      if (interfaceClass.isInterface() == false)
      {
        System.out.println("Error: Only interface types are allowed");
        success = false;
      }
      else
      {
        clientSide = WsHttpClientUpdateable.class.isAssignableFrom(interfaceClass);
        serverSide = WsHttpServerUpdateable.class.isAssignableFrom(interfaceClass);
        
        if (!clientSide && !serverSide)
        {
          System.out.println(interfaceName+" should extend "+WsHttpClientUpdateable.class.getName()+
                             " or "+WsHttpServerUpdateable.class.getName());
          success = false;
        }
      }
      
      // The generated name is still set when validation failed, but it is not used then.
      if (args.length > 1)
      {
        genClassName = args[1];
      }
      else
      {
        // Example: com.x.Foo yields com.x.FooImpl.
        genClassName = getGenClassName(interfaceName);
      }
    }
    
    return success;
  }

  private String extractClassName(String fullName)
  {
    // With no dot, lastIndexOf gives -1 and the +1 keeps the whole name; "a.b.Foo" gives "Foo".
    int index = fullName.lastIndexOf('.') + 1;
    return fullName.substring(index);
  }

  private String extractPackageName(String fullName)
  {
    // Requires a dot, since -1 would make substring throw; writeHeader checks for one first.
    // "a.b.Foo" gives "a.b".
    int index = fullName.lastIndexOf('.');
    return fullName.substring(0,index);
  }
  
  private String getGenClassName(String interfaceName)
  {
    return interfaceName+"Impl";
  }
  
  /**
   * Calls shouldExpose on the Expose annotation of each public interface method carrying one; it
   * writes nothing.
   */
  public void generateCode()
  {
    Method[] methods = interfaceClass.getMethods();
    
    for (Method m: methods)
    {
      if (m.isAnnotationPresent(Expose.class))
      {
        Expose expose = m.getAnnotation(Expose.class);
        
        expose.shouldExpose();
      }
    }
  }
  
  private void writeReflactHandling(PrintWriter pw)
  {
    // returnValue is declared outside the branches so the footer can use it; it stays null when
    // data is not a non-empty List.
    pw.println("\t\tObject returnValue = null;");
    pw.println("\t\t");
    pw.println("\t\tif(data instanceof List)");
    pw.println("\t\t{");
    pw.println("\t\t\tList list = (List) data;");
    pw.println("\t\t\t");
    pw.println("\t\t\tif(list.size() > 0)");
    pw.println("\t\t\t{");
    // remove(0) changes the caller's list. A non-String first element throws ClassCastException in
    // the generated code.
    pw.println("\t\t\t\tString name   = (String) list.remove(0);");
    pw.println("\t\t\t\tObject[] args = list.toArray();");
    pw.println("\t\t\t\tClass[] types = new Class[args.length];");
    pw.println("\t\t\t\t");
    pw.println("\t\t\t\tfor(int i=0; i<args.length; ++i)");
    pw.println("\t\t\t\t{");
    pw.println("\t\t\t\t\ttypes[i] = args[i].getClass();");
    pw.println("\t\t\t\t\t");
    // Wrappers map to primitives so getMethod finds methods with primitive parameters; Integer 3
    // becomes int.class. Methods declared with wrapper parameters then do not match.
    pw.println("\t\t\t\t\tif(types[i].getName().equals(\"java.lang.Boolean\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = boolean.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Byte\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = byte.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Character\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = char.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Short\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = short.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Integer\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = int.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Long\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = long.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Float\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = float.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t\telse if(types[i].getName().equals(\"java.lang.Double\"))");
    pw.println("\t\t\t\t\t{");
    pw.println("\t\t\t\t\t\ttypes[i] = double.class;");
    pw.println("\t\t\t\t\t}");
    pw.println("\t\t\t\t}");
    pw.println("\t\t\t\t");
    pw.println("\t\t\t\tMethod method = this.getClass().getMethod(name, types);");
    pw.println("\t\t\t\t");
    // Only annotated methods can be reached; an unannotated one is rejected the same way as a
    // missing one.
    pw.println("\t\t\t\tif(!method.isAnnotationPresent(ReflectableMethod.class))");
    pw.println("\t\t\t\t{");
    pw.println("\t\t\t\t\tthrow new NoSuchMethodException(name);");
    pw.println("\t\t\t\t}");
    pw.println("\t\t\t\t");
    // invoke unboxes wrapper arguments for primitive parameters.
    pw.println("\t\t\t\treturnValue   = method.invoke(this, args);");
    pw.println("\t\t\t}");
    pw.println("\t\t}");    
  }
  
  private void  writeGeneratedCode()
          throws IOException
  {
    // The header opens the class and method braces, and the footer closes both, so this order is
    // required.
    PrintWriter pw = openFile();
    
    writeHeader(pw);
    writeReflactHandling(pw);
    writeFooter(pw);
    
    pw.flush();
    pw.close();
  }
  
  private void writeHeader(PrintWriter pw)
  {
    // a class name without a package is in the default package
    if (genClassName.indexOf('.') >= 0)
      pw.println("package "+extractPackageName(genClassName)+";");
    pw.println();
    pw.println();
    pw.println("import java.util.List;");
    pw.println("import com.jalvetec.util.ID;");
    pw.println("import com.jalvetec.util.OpCode;");
    pw.println("import java.lang.reflect.Method;");
    pw.println("import com.jalvetec.reflect.ReflectableMethod;");
    // The import matches the first parameter type of the chosen prototype.
    pw.println(serverSide ? "import com.jalvetec.net.http.server.WsRequeststHandler;" : "import com.jalvetec.net.http.client.WsHttpClient;");
    pw.println();
    pw.println();
    // The interface is named by its full name, so no import is needed for it.
    pw.println("public class "+extractClassName(genClassName)+" implements "+interfaceName);
    pw.println("{");
    pw.println("\t"+(serverSide ? SERVER_PROTOTYPE : CLIENT_PROTOTYPE));
    pw.println("\t{");
  }
  
  private void  writeFooter(PrintWriter pw)
  {
    pw.println();
    // On the server side the result goes back through handler.requestHandled, with sourceAppID
    // passed in two positions. The client side writes only indentation.
    pw.println("\t\t"+(serverSide ? 
        "handler.requestHandled(this, requestID, sourceAppID, sourceAppID, opcode, returnValue);" : ""));
    pw.println("\t}");
    pw.println("}");
  }

  private PrintWriter openFile()
                      throws IOException
  {
    // The file goes into the working directory under the simple class name, not into a package
    // directory.
    String fileName = extractClassName(genClassName);
    return new PrintWriter(new BufferedWriter(new FileWriter(fileName+".java")));
  }

  public static void main(String args[])
         throws ClassNotFoundException,
                IOException
  {
    // All work happens inside the constructor.
    new ReflectionCodeGenerator(args);
  }
}
