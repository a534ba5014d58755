/*
 * Listener for class events on a lambda owner that re-points each registered lambda caller class
 * at a matching descriptor of the owner's latest class version. Each caller keeps its current
 * descriptor in a static field. When a new match differs, that field is replaced and the caller's
 * static reloaded flag is set to true. A caller with no match keeps its old descriptor, and a
 * warning is echoed.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ClassEventListener;

final class LambdaRematcher implements ClassEventListener {

    public int priority() {
        return Integer.MAX_VALUE;
    }

    public void onClassEvent(int eventType, Class c) {
        // get all lambdas for this class
        ClassFileEntry clazz = RebelClassUtil.getRebelClass(c);
        LambdaDescriptor lastRequested = null;
        try {
            // The latest version's attributes are the candidate descriptors, and the entry's
            // instances are the caller classes that registerLambda recorded.
            Collection lambdas = clazz.getLatestClass().getAttributes();
            LambdaSupport.logger()
                    .info("Lambda re-match for '{}' it has {} different lambdas and {} are loaded",
                            new Object[] {RebelJarUtil.identityToString(c), Integer.valueOf(lambdas.size()),
                                    Integer.valueOf(clazz.getInstances().size())});

            // redirect all instance links to these lambdas
            for (Iterator iter = clazz.getInstances().iterator(); iter.hasNext();) {
                Class owner = (Class) iter.next();
                Field descField = LambdaSupport.getField(owner, LambdaSupport.LAMBDA_DESCRIPTOR);
                descField.setAccessible(true);
                lastRequested = (LambdaDescriptor) descField.get(null);
                // Matching reuses the old descriptor's interface name, implementation owner, name
                // and descriptor, so findLambda prefers an exact match, then the same name, then
                // the same signature.
                LambdaDescriptor newAtt = LambdaSupport.matchLambda(lambdas, lastRequested.getInterfaceName(),
                        lastRequested.getImplOwner(), lastRequested.getImplName(), lastRequested.getImplDesc());
                if (newAtt == null) {
                    ReloadLog.infoEcho("Could not reload lambda '" + lastRequested + "' we did not find a new maching method for it. Calling this lambda may throw Exceptions!");
                    continue;
                }
                if (!lastRequested.equals(newAtt)) {
                    descField.set(null, newAtt);
                    Field reloadField = LambdaSupport.getField(owner, LambdaSupport.RELOADED);
                    reloadField.setAccessible(true);
                    reloadField.setBoolean(null, true);

                    LambdaSupport.logger().info("redirect '{}' to '{}'", new Object[] {lastRequested, newAtt});
                }
            }
        } catch (Throwable t) {
            // The catch sits outside the loop, so one failing caller stops the remaining ones;
            // lastRequested names the descriptor being handled when it failed.
            LambdaSupport.logger().info("Problem when re-maching lambdas in '" + RebelJarUtil.identityToString(c)
                    + "' last worked on '" + lastRequested + "' : " + t.getMessage(), t);
        }
    }
}
