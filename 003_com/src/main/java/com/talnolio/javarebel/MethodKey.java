/*
 * Identifies a method by its name and parameter types for use as a hash key. The name is kept only
 * as the Integer returned by HashUtil.hash, so equals and hashCode compare that value and the
 * parameter types element by element.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

class MethodKey 
{

    public MethodKey(String name, Class[] parameterTypes)
    {
        this.name = HashUtil.hash(name);
        // A null parameter array becomes an empty one, so null and no parameters give equal keys.
        // A non-null array is stored as given, so changing it later changes the key.
        this.paramTypes = parameterTypes == null ? new Class[0] : parameterTypes;
    }

    public MethodKey(Method method)
    {
        this(method.getName(), method.getParameterTypes());
    }

    public int hashCode()
    {
        int prime = 31;
        int result = 1;
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + hashArray(paramTypes);
        return result;
    }

    private static int hashArray(Object a[])
    {
        if(a == null)
            return 0;
        int result = 1;
        for(int i = 0; i < a.length; i++)
            result = 31 * result + (a[i] == null ? 0 : a[i].hashCode());

        return result;
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        MethodKey other = (MethodKey)obj;
        if(name == null)
        {
            if(other.name != null)
                return false;
        } else
        if(!name.equals(other.name))
            return false;
        if(!Arrays.equals(paramTypes, other.paramTypes))
            return false;
        return true;
    }

    private final Integer name;
    private final Class paramTypes[];
}
