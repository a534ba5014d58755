/*
 * Replaces refreshField with a version-aware lookup for static fields of classes that are in a
 * reload module and have no class filter. A static final long serialVersionUID carrying modifier
 * bit 4096 is taken from the original changeset's class. Final primitive fields use the current
 * class version. Every other field is searched for across the module group's changesets by name
 * and type descriptor.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.AccessFlags;
import com.talnolio.javarebel.ClassFilterRegistry;
import com.talnolio.javarebel.MethodInfo2;
import com.talnolio.javarebel.MethodTable;
import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class StaticFinalFieldAccessor extends StaticFieldAccessor {
    
    public StaticFinalFieldAccessor(Field field) {
        super(field);
    }

    protected void refreshField() {
        if (ReloadState.beforeReload())
            return;
        
        Class<?> baseClazz = field.getDeclaringClass();
        
        ReloadModule module = ModuleRegistry.getModuleForClass(baseClazz);
        if (module == null)
            return;
        
        if (ClassFilterRegistry.findFilterForClass(baseClazz) != null)
            return;
        
        boolean resetAccessible = false;
        int modifiers = field.getModifiers();
        // Loads the class by its suffix-stripped name from the original changeset and uses that
        // class's field. On failure, the error is logged and the current field stays.
        if ("serialVersionUID".equals(field.getName()) && Long.TYPE.equals(field.getType()) && Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers) && AccessFlags.hasFlag(modifiers, 4096)) {
            ReloadModule baseChangeset = module.getContainer().getOriginalChangeset();
            try {
                baseClazz = baseChangeset.loadClassByName(ModuleRegistry.stripVersionSuffix(baseClazz.getName()));
                resetAccessible = field.isAccessible();
                field = baseClazz.getDeclaredField(field.getName());
                if (resetAccessible)
                    field.setAccessible(true);
            } catch (Exception e) {
                ReflectionLog.log.errorEcho(e);
            }
        } else if (Modifier.isFinal(modifiers) && field.getType().isPrimitive()) {
            // The same lookup as StaticFieldAccessor: the field of the same name in the current
            // class version.
            super.refreshField();
        } else {
            ReloadModuleGroup group = module.getContainer();
            
            String name = field.getName();
            // Builds the field's type descriptor: the PrimitiveType name for primitives, or an
            // object descriptor from the unversioned, slash-separated class name.
            String descriptor;
            if (field.getType().isPrimitive()) {
                descriptor = PrimitiveType.fromClass(field.getType()).name;
            } else {
                String fqn = ModuleRegistry.getUnversionedName(field.getType());
                descriptor = TypeDescriptor.getObjectType(fqn.replace('.', '/')).getDescriptor();
            }
            
            String qualifiedName = ModuleRegistry.stripVersionSuffix(baseClazz.getName());
            
            // look through the changesets for a class version declaring the field
            for (ReloadModule v : group.getChangesets()) {
                // Each changeset may rename the class. The first changeset whose class spec has a
                // bridge for this name and descriptor supplies the new field, and the search stops
                // there even if loading fails.
                String changesetQualifiedName = v.renameName(qualifiedName);
                
                MethodTable table = group.getClassSpec(changesetQualifiedName);
                if (table != null) {
                    MethodInfo2 info = table.findBridge(name, descriptor);
                    if (info != null) {
                        try {
                            baseClazz = v.loadClassByName(changesetQualifiedName);
                            resetAccessible = field.isAccessible();
                            // The field is looked up by the name that info.getDescriptor()
                            // returns, not by the original field name.
                            field = baseClazz.getDeclaredField(info.getDescriptor());
                            if (resetAccessible)
                                field.setAccessible(true);
                            return;
                        } catch (Exception e) {
                            ReflectionLog.log.errorEcho(e);
                            return;
                        }
                    }
                }
            }
            
            // With no match in any changeset, the field is left unchanged.
            return;
        }
    }
    
}
