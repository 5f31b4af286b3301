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
    return invokeMethod(target,methodName,parameters.toArray());
  }

  public static Object invokeMethod(Object target, String methodName,
                                    Class<?> paramClass, Object parameter)
                       throws IllegalArgumentException,NoSuchMethodException,
                              IllegalAccessException,InvocationTargetException
  {
    Method method      = getMethod(target,methodName,new Class[]{paramClass}); 
    Object returnValue = method.invoke(target,parameter);

    return returnValue;
  }

  public static Object invokeMethod(Object target, String methodName,
                                    Object... parameters)
                              throws IllegalArgumentException,
                                     NoSuchMethodException,
                                     IllegalAccessException,
                                     InvocationTargetException
  {
    Method method      = getMethod(target,methodName,parameters); 
    Object returnValue = method.invoke(target,parameters);

    return returnValue;
  }

  public static Object invokeMethod(Object target, String methodName,
                                    Class<?>[] types, Object... parameters)
                       throws NoSuchMethodException,
                              IllegalArgumentException,
                              IllegalAccessException,
                              InvocationTargetException
  {
    Method method      = getMethod(target,methodName,types); 
    Object returnValue = method.invoke(target,parameters);

    return returnValue;
  }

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

      if ((c = getPrimitiveClass(params[i].getClass())) != null)
      {
        classes[i] = c;
      }
      else
      {
        classes[i] = params[i].getClass();
      }
    }

    Method m = getMethod(target, methodName, classes);

    return m;
  }

  private static Method getMethod(Object target, String methodName,
                                  Class<?>[] classes)
                 throws NoSuchMethodException
  {
    try
    {
    Method m = target.getClass().getMethod(methodName,classes);

    return m;
    }
    catch (NoSuchMethodException e)
    {
      // no method of the exact classes: take one whose parameters accept them (equals(Object))
      for (Method m : target.getClass().getMethods())
      {
        if (m.getName().equals(methodName) && m.getParameterCount() == classes.length &&
            java.util.stream.IntStream.range(0, classes.length).allMatch(i -> m.getParameterTypes()[i].isAssignableFrom(classes[i])))
        {
          return m;
        }
      }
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
