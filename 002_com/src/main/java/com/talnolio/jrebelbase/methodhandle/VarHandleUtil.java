/*
 * Attaches a MemberTypeRef to VarHandles on fields of classes with a module, then keeps those
 * handles usable across reloads. When a handle's owner or receiver type is no longer the current
 * class version, updateVarHandle looks the field up again in the current class and copies the new
 * handle's offset into the old one. The thread-local updating flag keeps registerVarHandle from
 * tagging handles made during that update. fixChangedFieldModifiers reports field modifiers as the
 * current version of a reloaded class declares them.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.MemberInfo2;
import com.talnolio.javarebel.MemberTable;
import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ForwardingFacade;
import com.talnolio.jrebelbase.facade.VarHandleFacade;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.util.FieldRedirector;
import com.talnolio.reload.ReloadSupport;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class VarHandleUtil {
	
	private static final Logger logger = LoggerFactory.getLogger("VarHandle");
	
	/**
	 * Static fields are swapped for FieldRedirector's field; instance fields pass through
	 * unchanged.
	 */
	public static Field fixFieldSource(Field field) {
		return Modifier.isStatic(field.getModifiers()) ? FieldRedirector.redirectField(field) : field;
	}
	
	private static final ThreadLocal<Boolean> updating = new ThreadLocal<Boolean>();
	
	public static void registerVarHandle(VarHandle handle, Class<?> clazz, String name, Class<?> type, boolean isStatic) {
		// Skips classes without a module and handles created while updateVarHandle runs on this
		// thread, so the update's own lookups do not attach info to the handles they create.
		if (ReloadSupport.getModule(clazz) == null || Boolean.TRUE.equals(updating.get())) {
			return;
		}
		
		((VarHandleAccess)handle).setVarHandleInfo(new MemberTypeRef(clazz, name, type, isStatic));
	}
	
	public static void registerVarHandleReflect(VarHandle handle, Field field) {
		if (ReloadSupport.getModule(field.getDeclaringClass()) == null) {
			return;
		}
		
		((VarHandleAccess)handle).setVarHandleInfo(new MemberTypeRef(field.getDeclaringClass(), field.getName(), field.getType(), Modifier.isStatic(field.getModifiers())));
	}
	
	private static void updateVarHandle(VarHandle handle, MemberTypeRef info, Class<?> clazz) {
		updating.set(Boolean.TRUE);
		try {
			clazz = VersionFacade.getCurrentClass(clazz);
			// Resolve-disabled refs only initialize the current class, look up its static handle
			// and record the owner; no offset is copied into handle.
			if (info.isResolveDisabled()) {
				ForwardingFacade.ensureInitialized(clazz);
				VarHandleFacade.findStaticVarHandle(LookupFactory.forClass(clazz), clazz, info.getMemberName(), info.getType());
				info.resolveOwner(clazz);
			}
			else {
				Class<?> owner = info.resolveOwner(clazz);
				VarHandle source = LookupFactory.forClass(clazz).findVarHandle(clazz, info.getMemberName(), owner);
				((VarHandleAccess)source).transferOffset(handle);
			}
			logger.info("Updated VarHandle for {}.{}", MiscUtil.identityToString(clazz), info.getMemberName());
		}
		catch (NoSuchFieldException e) {
			logger.warn("Field removed, updating VarHandle for {}.{} failed with: {}", MiscUtil.identityToString(clazz), info.getMemberName(), e.getMessage(), e);
			throw new NoSuchFieldError(e.getMessage());
		}
		catch (Exception e) {
			logger.error("Updating VarHandle for {}.{} failed with: {}", MiscUtil.identityToString(clazz), info.getMemberName(), e.getMessage(), e);
		}
		finally {
			updating.remove();
		}
	}
	
	public static void updateStaticReceiverType(VarHandle handle) {
		MemberTypeRef info = ((VarHandleAccess)handle).getVarHandleInfo();
		if (info == null ||
			VersionFacade.isCurrentClass(info.getOwner())) {
			return;
		}
		updateVarHandle(handle, info, info.getOwner());
	}
	
	/**
	 * Untracked handles take the target's _jr$gFOr() value. Tracked ones are first updated when
	 * their receiver type is no longer current, then convert the target.
	 */
	public static Object pickTarget(VarHandle handle, Object target) {
		MemberTypeRef info = ((VarHandleAccess)handle).getVarHandleInfo();
		if (info == null) {
			return ((VersionedBase)target)._jr$gFOr();
		}
		else {
			if (!VersionFacade.isCurrentClass(((VarHandleAccess)handle).getReceiverType())) {
				updateVarHandle(handle, info, info.getOwner());
			}
			
			return info.convertArgument(target);
		}
	}
	
	public static int fixChangedFieldModifiers(int mods, Class<?> fieldType, String fieldName, Class<?> fieldReal) {
		// Modifiers of unreloaded types are returned unchanged.
		if (!VmAccess.isReloaded(fieldType)) {
			return mods;
		}

		ClassChange info = ClassChange.getClassInfo(VersionFacade.getCurrentClass(fieldType));
		MemberTable nodes = info.getFields();
		
		String type = fieldReal.isPrimitive() ? PrimitiveType.fromClass(fieldReal).description : TypeDescriptor.getDescriptor(VersionFacade.getOriginClass(fieldReal));
		MemberInfo2 field = Modifier.isStatic(mods) ? nodes.findMethod(fieldName, type) : nodes.findField(fieldName, type);
		
		boolean wasFinal = Modifier.isFinal(mods);

		if (field != null) {
			// Only the field-modifier bits come from the current version's member, e.g. mods 0x2
			// with member access 0x12 gives 0x12. Since the field was not final before, 0x200000
			// is then added for 0x200012.
			mods = (mods & ~Modifier.fieldModifiers()) | (field.access & Modifier.fieldModifiers());
		}
		
		if (!wasFinal && Modifier.isFinal(mods)) { //if the field became final, mark it with the extra modifier bit
			mods |= 0x200000;
		}
		
		return mods;
	}
	
	/** True if the object is versioned and reports itself as updated */
	public static boolean canBeReloaded(Object obj) {
		return obj instanceof VersionedBase && ((VersionedBase)obj)._jr$iUpd();
	}

	private static final int RELOADED_MODIFIER = 0x00200000;	
}
