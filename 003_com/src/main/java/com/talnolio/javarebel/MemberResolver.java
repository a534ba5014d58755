/*
 * Decides whether a field, method or constructor described in bytecode terms can be reached from a
 * source class through a target class, and on which class it is found. The finders walk the
 * target's supertypes from getSupertypes. For each candidate they ask RebelRuntimes' ClassInfo
 * when it is a rebel class and otherwise fall back to reflection, filtering hits with
 * isMemberAccessible. Each finder returns a MemberInfo with a flag, the member's modifiers and the
 * declaring class, or null when nothing fits. Class-loading failures, including
 * NoClassDefFoundError, are rethrown as ReloadException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;

public class MemberResolver
{
  /**
   * Every trace message below is assembled only after isTraceEnabled returns true, so its string
   * concatenation costs nothing when tracing is off.
   */
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

    /**
     * Compares the package prefixes of the two binary names, meaning the text before the last dot;
     * for java.util.List and java.util.Map both prefixes are java.util, giving true.
     */
    public static boolean isSamePackage(Class source, Class target)
    {
        int sourceIdx = source.getName().lastIndexOf('.');
        int targetIdx = target.getName().lastIndexOf('.');
        
        // When at least one name has no dot, the result is true only if neither has one: Foo and
        // Bar give -1 and -1, true; a.Foo and Bar give 1 and -1, false.
        if(sourceIdx != -1 && targetIdx != -1)
        {
            return source.getName().substring(0, sourceIdx).equals(target.getName().substring(0, targetIdx));
        }
        else
        {
            return sourceIdx == targetIdx;
        }
    }

    /**
     * Public classes and classes in the source's package pass, and so does any class whose
     * modifiers include protected, with no check of how the source relates to it; anything else,
     * such as a private nested class in another package, is rejected.
     */
    public static boolean isClassAccessible(Class source, Class target)
    {
        int targetModifiers = target.getModifiers();
        
        if(Modifier.isPublic(targetModifiers))
        {
            return true;
        }
        else if(isSamePackage(source, target))
        {
            return true;
        }
        else if(Modifier.isProtected(targetModifiers))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Rules are tried in order and the first that matches wins. Protected members pass for
     * inherited lookups when the source is the target or a subclass of it. Non-private members
     * also pass within one package. Private members pass only for inherited lookups made from the
     * declaring class itself, and every finder here passes inherited as true.
     */
    public static boolean isMemberAccessible(int modifiers, Class source, Class target, boolean inherited)
    {
        if(Modifier.isPublic(modifiers))
        {
            return true;
        }
        else if(inherited && Modifier.isProtected(modifiers) && target.isAssignableFrom(source))
        {
            return true;
        }
        else if(!Modifier.isPrivate(modifiers) && isSamePackage(source, target))
        {
            return true;
        }
        else if(inherited && Modifier.isPrivate(modifiers) && source == target)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static LinkedList getSupertypes(Class target, boolean interfaces)
    {
        LinkedList queue = new LinkedList();
        
        Class type = target;
        
        while(type != null)
        {
            if(interfaces)
            {
                LinkedList interlace = new LinkedList();
                interlace.add(type);
                
                while(interlace.size() > 0)
                {
                    Class itype = (Class)interlace.removeFirst();
                    
                    queue.add(itype);
                    
                    Class[] interfaceTypes = itype.getInterfaces();
                    
                    for(int i=0; i<interfaceTypes.length; i++)
                    {
                        interlace.add(interfaceTypes[i]);
                    }
                }
            }
            else
            {
                queue.add(type);
            }
            
            type = type.getSuperclass();
        }
        
        return queue;
    }
    
    public static Class loadClassByName(ClassPath target, String className) throws ReloadException
    {
        try
        {
            // Accepts internal names such as java/lang/String by turning slashes into dots before
            // handing them to the ClassPath's loader.
            return target.getLoader().loadClass(className.replace('/', '.'));
        }
        catch(ClassNotFoundException e)
        {
            // A missing class and a failed definition are both reported the same way, as
            // ReloadException.
            throw new ReloadException();
        }
        catch(NoClassDefFoundError e)
        {
            throw new ReloadException();
        }
    }
    
    public static Class loadClassByDescriptor(ClassPath target, String descriptor) throws ReloadException
    {
        try
        {
            // The descriptor is turned into a class name by DescriptorUtil and loaded through
            // ClassUtil with the same loader, with failures mapped as in loadClassByName.
            return ClassUtil.loadClass(DescriptorUtil.toClassName(descriptor), target.getLoader());
        }
        catch(ClassNotFoundException e)
        {
            throw new ReloadException();
        }
        catch(NoClassDefFoundError e)
        {
            throw new ReloadException();
        }
    }

    /**
     * Searches target and its supertypes for a field with this exact name, declared type and
     * staticness. Because isStatic is passed as the interfaces flag, interfaces are searched only
     * for static fields, and interface fields are always static.
     */
    public static MemberInfo findField(Class source, Class target, String name, Class type, boolean isStatic) throws ReloadException
    {
        Class finalTarget = target;
        
        try
        {
            LinkedList queue = getSupertypes(target, isStatic);
            
            while(queue.size() > 0)
            {
                Class type1 = (Class)queue.removeFirst();

                // A class the source cannot see is skipped rather than ending the search, so a
                // later, visible supertype can still supply the field.
                if(!isClassAccessible(source, type1))
                {
                    continue;
                }
                else if(RebelRuntimes.isRebelClass(type1))
                {
                    ClassInfo typeId1 = RebelRuntimes.getClassInfo(type1);
                    
                    // For rebel classes the field is looked up in ClassInfo by name and descriptor
                    // instead of by reflection; a miss, a staticness mismatch or an inaccessible
                    // hit just moves on to the next supertype.
                    MemberSignature fieldIdentifier = typeId1.getFieldSignature(name, DescriptorUtil.toDescriptor(type));
                    
                    if(fieldIdentifier != null && Modifier.isStatic(fieldIdentifier.getModifiers()) == isStatic && isMemberAccessible(fieldIdentifier.getModifiers(), source, type1, true))
                    {
                        // The MemberInfo flag is true only for hits taken from a rebel class's
                        // ClassInfo, here and in findStaticMethod.
                        return new MemberInfo(true, fieldIdentifier.getModifiers(), type1);
                    }
                }
                else
                {
                    try
                    {
                        Field field = type1.getDeclaredField(name);
                        int modifiers = field.getModifiers();
                        
                        // The declared type must match exactly, so a field declared as Object does
                        // not satisfy a lookup for String.
                        if(field.getType() == type && Modifier.isStatic(modifiers) == isStatic)
                        {
                            if(isMemberAccessible(modifiers, source, type1, true))
                            {
                                return new MemberInfo(false, modifiers, type1);
                            }
                            else
                            {
                                // An exact reflective match that the source cannot access ends the
                                // search with null, so a matching field further up is never
                                // considered.
                                if(LOG.isTraceEnabled()) LOG.traceCrypt("field "+type1.getName()+"."+name+DescriptorUtil.toDescriptor(type)+": original member not accessible from "+source.getName());
                                
                                return null;
                            }
                        }
                    }
                    catch(NoSuchFieldException e)
                    {
                        // skip this one
                    }
                }
            }
        }
        catch(NoClassDefFoundError e)
        {
            // A supertype whose definition cannot be loaded during the walk aborts the whole
            // lookup as a ReloadException.
            throw new ReloadException();
        }
        
        if(LOG.isTraceEnabled()) LOG.traceCrypt("field "+finalTarget.getName()+"."+name+DescriptorUtil.toDescriptor(type)+": no target candidate found from "+source.getName());
        
        return null;
    }
    
    /**
     * Resolves a static method by name and descriptor, walking target, its superclasses and all
     * their interfaces. Only the target class is checked for accessibility up front; supertypes
     * met later are judged only by the member's own modifiers.
     */
    public static MemberInfo findStaticMethod(ClassPath tl, Class source, Class target, String name, String desc) throws ReloadException
    {
        Class finalTarget = target;
        
        try
        {
            if(!isClassAccessible(source, target))
            {
                if(LOG.isTraceEnabled()) LOG.traceCrypt("static "+target.getName()+"."+name+desc+": class not accessible from "+source.getName());
                
                return null;
            }
            
            LinkedList queue = getSupertypes(target, true);
            
            try
            {
                // The descriptor's parameter and return classes are loaded through tl's loader
                // before the walk, so reflective candidates can be compared by Class identity; a
                // type that cannot be found becomes a ReloadException.
                Class[] parameterTypes = ClassUtil.loadClass(DescriptorUtil.parameterDescriptors(desc), tl.getLoader());
                Class returnType = ClassUtil.loadClass(DescriptorUtil.returnDescriptor(desc), tl.getLoader());
                
                while(!queue.isEmpty())
                {
                    Class type = (Class)queue.removeFirst();
        
                    if(RebelRuntimes.isRebelClass(type))
                    {
                        ClassInfo typeId = RebelRuntimes.getClassInfo(type);
                        
                        MethodEntry methodId = typeId.getMethodEntry(name, desc);
                        
                        // A non-static entry with the same name and descriptor is passed over and
                        // the walk continues; a static one ends it, with a result when accessible
                        // and null otherwise.
                        if(methodId != null && Modifier.isStatic(methodId.getSignature().getModifiers()))
                        {
                            if(isMemberAccessible(methodId.getSignature().getModifiers(), source, type, true))
                            {
                                return new MemberInfo(true, methodId.getSignature().getModifiers(), type);
                            }
                            else
                            {
                                if(LOG.isTraceEnabled()) LOG.traceCrypt("static "+type.getName()+"."+name+desc+": proxy member not accessible from "+source.getName());
                                
                                return null;
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            // findDeclaredMethod throws NoSuchMethodException when this class
                            // declares no match, and the catch below turns that into a move to the
                            // next supertype.
                            int modifiers = findDeclaredMethod(type, name, parameterTypes, returnType).getModifiers();
            
                            if(Modifier.isStatic(modifiers))
                            {
                                if(isMemberAccessible(modifiers, source, type, true))
                                {
                                    return new MemberInfo(false, modifiers, type);
                                }
                                else
                                {
                                    if(LOG.isTraceEnabled()) LOG.traceCrypt("static "+type.getName()+"."+name+desc+": original member not accessible from "+source.getName());
                                    
                                    return null;
                                }
                            }
                        }
                        catch(NoSuchMethodException e)
                        {
                            // skip this one
                        }
                    }
                }
            }
            catch(NoClassDefFoundError e)
            {
                throw new ReloadException();
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new ReloadException();
        }
        
        if(LOG.isTraceEnabled()) LOG.traceCrypt("static "+finalTarget.getName()+"."+name+desc+": no target candidate found from "+source.getName());
        
        return null;
    }
    
    /**
     * Mirrors findStaticMethod for instance methods: the walk covers interfaces too, rebel classes
     * are asked for a virtual method, and static candidates are skipped. Unlike the static case,
     * the MemberInfo flag is false for rebel hits as well.
     */
    public static MemberInfo findVirtualMethod(ClassPath tl, Class source, Class target, String name, String desc) throws ReloadException
    {
        Class finalTarget = target;
        
        try
        {
            if(!isClassAccessible(source, target))
            {
                if(LOG.isTraceEnabled()) LOG.traceCrypt("virtual "+target.getName()+"."+name+desc+": class not accessible from "+source.getName());
                
                return null;
            }
            
            LinkedList queue = getSupertypes(target, true);
            
            try
            {
                Class[] parameterTypes = ClassUtil.loadClass(DescriptorUtil.parameterDescriptors(desc), tl.getLoader());
                Class returnType = ClassUtil.loadClass(DescriptorUtil.returnDescriptor(desc), tl.getLoader());
                
                while(!queue.isEmpty())
                {
                    Class type = (Class)queue.removeFirst();
        
                    if(RebelRuntimes.isRebelClass(type))
                    {
                        ClassInfo typeId = RebelRuntimes.getClassInfo(type);
                        
                        // getVirtualMethod yields a MethodKey rather than a MethodEntry, so
                        // modifiers are read from the key directly.
                        MethodKey methodId = typeId.getVirtualMethod(name, desc);
                        
                        if(methodId != null && !Modifier.isStatic(methodId.getModifiers()))
                        {
                            if(isMemberAccessible(methodId.getModifiers(), source, type, true))
                            {
                                return new MemberInfo(false, methodId.getModifiers(), type);
                            }
                            else
                            {
                                if(LOG.isTraceEnabled()) LOG.traceCrypt("virtual "+type.getName()+"."+name+desc+": proxy member not accessible from "+source.getName());
                                
                                return null;
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            int modifiers = findDeclaredMethod(type, name, parameterTypes, returnType).getModifiers();
            
                            // An inaccessible instance match ends the search with null; supertypes
                            // after it in the queue are not examined.
                            if(!Modifier.isStatic(modifiers))
                            {
                                if(isMemberAccessible(modifiers, source, type, true))
                                {
                                    return new MemberInfo(false, modifiers, type);
                                }
                                else
                                {
                                    if(LOG.isTraceEnabled()) LOG.traceCrypt("virtual "+type.getName()+"."+name+desc+": original member not accessible from "+source.getName());
                                    
                                    return null;
                                }
                            }
                        }
                        catch(NoSuchMethodException e)
                        {
                            // skip this one
                        }
                    }
                }
            }
            catch(NoClassDefFoundError e)
            {
                throw new ReloadException();
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new ReloadException();
        }
        
        if(LOG.isTraceEnabled()) LOG.traceCrypt("virtual "+finalTarget.getName()+"."+name+desc+": no target candidate found from "+source.getName());
        
        return null;
    }
    
    /**
     * Constructors are not inherited, so only target itself is consulted and no supertypes are
     * walked.
     */
    public static MemberInfo findConstructor(ClassPath tl, Class source, Class target, String desc) throws ReloadException
    {
        Class finalTarget = target;
        
        try
        {
            if(RebelRuntimes.isRebelClass(target))
            {
                ClassInfo typeId = RebelRuntimes.getClassInfo(target);
                
                MethodKey methodId = typeId.getConstructor(desc);
                
                // For a rebel class, a missing constructor and an inaccessible one both end in
                // null with the same trace message.
                if(methodId != null && isMemberAccessible(methodId.getModifiers(), source, target, true))
                {
                    return new MemberInfo(false, methodId.getModifiers(), target);
                }
                else
                {
                    if(LOG.isTraceEnabled()) LOG.traceCrypt("constructor "+target.getName()+".<init>"+desc+": proxy member not accessible from "+source.getName());
                    
                    return null;
                }
            }
            
            // Parameter types are loaded before the class accessibility check, so they are loaded
            // even when the class turns out to be inaccessible.
            Class[] parameterTypes = ClassUtil.loadClass(DescriptorUtil.parameterDescriptors(desc), tl.getLoader());

            // An inaccessible class or a missing constructor falls through to the final trace and
            // null.
            if(isClassAccessible(source, target))
            {
                try
                {
                    int modifiers = target.getDeclaredConstructor(parameterTypes).getModifiers();
                    
                    if(isMemberAccessible(modifiers, source, target, true))
                    {
                        return new MemberInfo(false, modifiers, target);
                    }
                    else
                    {
                        if(LOG.isTraceEnabled()) LOG.traceCrypt("constructor "+target.getName()+".<init>"+desc+": original member not accessible from "+source.getName());
                        
                        return null;
                    }
                }
                catch(NoSuchMethodException e)
                {
                    // skip this one
                }
            }
        }
        catch(NoClassDefFoundError e)
        {
            throw new ReloadException();
        }
        
        if(LOG.isTraceEnabled()) LOG.traceCrypt("constructor "+finalTarget.getName()+".<init>"+desc+": no target candidate found from "+source.getName());
        
        return null;
    }
    
    /**
     * Scans the declared methods linearly because Class.getDeclaredMethod takes no return type.
     * Here name, parameter array and return type must all match, so a bridge method and its
     * covariant target with the same parameters are told apart. The first match in
     * getDeclaredMethods order is returned.
     */
    public static Method findDeclaredMethod(Class holder, String name, Class[] parameterTypes, Class returnType) throws NoSuchMethodException
    {
        Method[] methods = holder.getDeclaredMethods();
        
        for(int i=0; i<methods.length; i++)
        {
            Method method = methods[i];
            
            // Arrays.equals compares parameter classes with equals, which for Class is identity,
            // so a same-named type from another loader never matches.
            if(method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameterTypes) && method.getReturnType().equals(returnType))
            {
                return method;
            }
        }
        
        // The message names the wanted signature: return type, holder and method name, followed by
        // ClassUtil's rendering of the parameter types.
        throw new NoSuchMethodException(returnType.getName()+" "+holder.getName()+"."+name+ClassUtil.toParameterString(parameterTypes));
    }
}
