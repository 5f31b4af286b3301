/*
 * Serializable holder for a method name, its Vector of serializable arguments and an
 * automatic-execution flag. The fields are set in the constructor and read through getters;
 * getParams returns the stored Vector itself.
 */
package com.jalvetec.reflect;

import java.io.Serializable;
import java.util.Vector;

/**
 * Encapsulates information needed for remote method call.
 */

public class RemoteMethodData
       implements Serializable
{
  String              methodName;
  Vector<Serializable> params;
  boolean             automaticExecute = false;

  public RemoteMethodData(String methodName, 
		  				  Vector<Serializable> params, boolean automaticExecute)
  {
    this.methodName       = methodName;
    this.params           = params;
    this.automaticExecute = automaticExecute;
  }

  public boolean executeAutomaticaly()
  {
    return automaticExecute;
  }

  public String getMethodName()
  {
    return methodName;
  }

  public Vector<Serializable> getParams()
  {
    return params;
  }
}
