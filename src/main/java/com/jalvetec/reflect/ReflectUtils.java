/*
 * Finds and calls public methods by name through reflection. Each invokeMethod overload resolves a
 * Method through getMethod and then calls it on the target. Parameter classes come either from the
 * caller or from the runtime classes of the arguments, with wrapper classes mapped to primitive
 * types. Lookup first asks Class.getMethod for an exact match. If that fails, it falls back to the
 * first public method whose parameter types accept the classes.
 */
package com.jalvetec.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class ReflectUtils
{
  public static Object invokeMethod(Object target, String methodName,
                                    Vector<?> parameters)
         throws NoSuchMethodException,IllegalArgumentException,
                IllegalAccessException,InvocationTargetException
  {
    // The Vector becomes an array and goes to the varargs overload, so its element order is the
    // argument order.
    return invokeMethod(target,methodName,parameters.toArray());
  }

  public static Object invokeMethod(Object target, String methodName,
                                    Class<?> paramClass, Object parameter)
                       throws IllegalArgumentException,NoSuchMethodException,
                              IllegalAccessException,InvocationTargetException
  {
    // The caller supplies the parameter class, so lookup does not depend on the argument's runtime
    // class and a null argument can still be passed.
    Method method = getMethod(target,methodName,new Class[]{paramClass}); 
    return method.invoke(target,parameter);
  }

  public static Object invokeMethod(Object target, String methodName,
                                    Object... parameters)
                              throws IllegalArgumentException,
                                     NoSuchMethodException,
                                     IllegalAccessException,
                                     InvocationTargetException
  {
    // Classes are derived from the arguments themselves, so a null element fails in getMethod on
    // getClass before any lookup.
    Method method = getMethod(target,methodName,parameters); 
    return method.invoke(target,parameters);
  }

  public static Object invokeMethod(Object target, String methodName,
                                    Class<?>[] types, Object... parameters)
                       throws NoSuchMethodException,
                              IllegalArgumentException,
                              IllegalAccessException,
                              InvocationTargetException
  {
    // Explicit types skip the wrapper-to-primitive mapping; types drive the lookup while
    // parameters are what invoke receives.
    Method method = getMethod(target,methodName,types); 
    return method.invoke(target,parameters);
  }

  /**
   * Covers seven wrapper names; any other class, including java.lang.Short, yields null and keeps
   * its own class.
   */
  private static Class<?> getPrimitiveClass(Class<?> c)
  {
    Class<?> pc = null;

    if (c.getName().equals("java.lang.Integer"))
    {
      pc = Integer.TYPE;
    }
    else if (c.getName().equals("java.lang.Boolean"))
    {
      pc = Boolean.TYPE;
    }
    else if (c.getName().equals("java.lang.Float"))
    {
      pc = Float.TYPE;
    }
    else if (c.getName().equals("java.lang.Double"))
    {
      pc = Double.TYPE;
    }
    else if (c.getName().equals("java.lang.Character"))
    {
      pc = Character.TYPE;
    }
    else if (c.getName().equals("java.lang.Byte"))
    {
      pc = Byte.TYPE;
    }
    else if (c.getName().equals("java.lang.Long"))
    {
      pc = Long.TYPE;
    }

    return pc;
  }

  /**
   * Example: params ("Hi", 5) become {String.class, int.class}, so a method declared as f(String,
   * int) matches exactly.
   */
  public static Method getMethod(Object target, String methodName,
                                 Object... params)
                       throws NoSuchMethodException,
                              IllegalArgumentException,
                              IllegalAccessException,
                              InvocationTargetException
  {
    if (params == null)
    {
      throw new IllegalArgumentException("null params vector");
    }

    Class classes[] = new Class[params.length];

    for (int i = 0; i < classes.length; i++)
    {
      Class<?> c = null;

      // The primitive class is preferred, so methods declared with primitive parameters are found
      // by the exact lookup.
      if ((c = getPrimitiveClass(params[i].getClass())) != null)
      {
        classes[i] = c;
      }
      else
      {
        classes[i] = params[i].getClass();
      }
    }

    return getMethod(target, methodName, classes);
  }

  /**
   * Both lookup steps search only public methods, including inherited ones, of the target's
   * runtime class.
   */
  private static Method getMethod(Object target, String methodName,
                                  Class<?>[] classes)
                 throws NoSuchMethodException
  {
    try
    {
      return target.getClass().getMethod(methodName,classes);
    }
    catch (NoSuchMethodException e)
    {
      // no method of the exact classes: take one whose parameters accept them (equals(Object))
      for (Method m : target.getClass().getMethods())
      {
        // Matches on name, parameter count and assignability of every parameter type. The first
        // match in getMethods order wins. Example: String has no equals(String), but
        // equals(Object) accepts String.class.
        if (m.getName().equals(methodName) && m.getParameterCount() == classes.length &&
            java.util.stream.IntStream.range(0, classes.length).allMatch(i -> m.getParameterTypes()[i].isAssignableFrom(classes[i])))
        {
          return m;
        }
      }
      // With no compatible method, the exception from the exact lookup is rethrown.
      throw e;
    }
  }

  public static Method getMethod(Object target, String methodName,
                                 Vector<?> parameters)
                       throws NoSuchMethodException,
                              IllegalArgumentException,
                              IllegalAccessException,
                              InvocationTargetException
  {
    return getMethod(target,methodName,parameters.toArray());
  }

  /**
   * Calls "Hello".equals("Hello") through the fallback lookup and prints true.
   */
  public static void main(String args[])
  {
    String        s = new String("Hello");
    Vector<String> v = new Vector<String>();

    v.add("Hello");

    try
    {
      System.out.println(invokeMethod(s,"equals",v));
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }
}
