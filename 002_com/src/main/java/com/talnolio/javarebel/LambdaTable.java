/*
 * Keeps an indexed list of lambda sites for one class and matches a lambda from another version to
 * the closest local entry. register fills positions by index, and replaceLambda swaps in new site
 * data while keeping the old entry's generated classes. findLambda searches by generated class.
 * findMatchingLambda scores every entry and caches the winner per query object by identity. Each
 * public method locks on the table.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.reload.NameMapper;

public class LambdaTable {
	private static final Logger2 logger = Logger2.getLogger("Lambda");
	protected final List<LambdaInfo> lambdas;
	/**
	 * Created on the first findMatchingLambda call, under the table lock; identity keys mean two
	 * equal but distinct query objects are scored separately.
	 */
	protected Map<LambdaInfo, LambdaInfo> matchCache = null;
	protected final ClassChange owner;

	LambdaTable(ClassChange classInfo) {
		this.owner = classInfo;
		this.lambdas = new ArrayList<LambdaInfo>();
	}

	LambdaTable(ClassChange classInfo, MethodRegistry registry) {
		this.owner = classInfo;
		// Copies the registry's list, so later registry changes do not reach this table.
		this.lambdas = new ArrayList<LambdaInfo>(registry.lambdas);
	}

	public synchronized void replaceLambda(int lambdaIndex, String eMethod,
			String eMethodDesc, int lineNum, String lambdaMethod,
			String methodDesc, TypeDescriptor sig, Handle targetHandle,
			Handle implHandle, TypeDescriptor dynSig, TypeDescriptor[] bridges,
			TypeDescriptor[] markers) {
		LambdaInfo lie = new LambdaInfo(this, eMethod, eMethodDesc, lineNum,
				lambdaMethod, methodDesc, sig, targetHandle, implHandle, dynSig,
				bridges, markers);

		// The index must already exist; List.get throws IndexOutOfBoundsException otherwise.
		LambdaInfo origLie = this.lambdas.get(lambdaIndex);
		// Carrying over the generated classes keeps findLambda able to find this site after the
		// swap.
		lie.implementationClasses = origLie.implementationClasses;
		lie.lambdaMethod = origLie.lambdaMethod;

		this.lambdas.set(lambdaIndex, lie);
	}

	/**
	 * Records the lambda site with the given index; indexes are handed out in order, so a new index
	 * is the next position.
	 */
	public synchronized void register(int lambdaIndex, String eMethod,
			String eMethodDesc, int lineNum, String lambdaMethod,
			String methodDesc, TypeDescriptor sig, Handle targetHandle,
			Handle implHandle, TypeDescriptor dynSig, TypeDescriptor[] markers,
			TypeDescriptor[] bridges) {
		LambdaInfo lie = new LambdaInfo(this, eMethod, eMethodDesc, lineNum,
				lambdaMethod, methodDesc, sig, targetHandle, implHandle, dynSig,
				markers, bridges);
		// An index inside the list overwrites; anything else appends at the end. With size 3,
		// index 5 lands at position 3.
		if (lambdaIndex < this.lambdas.size()) {
			this.lambdas.set(lambdaIndex, lie);
		} else {
			this.lambdas.add(lie);
		}
	}

	public synchronized LambdaInfo getLambda(int index) {
		return this.lambdas.get(index);
	}

	/**
	 * Linear scan; the first entry whose implementation classes contain klass wins, and a miss
	 * logs an error and returns null.
	 */
	public synchronized LambdaInfo findLambda(Class<?> klass) {
		for (LambdaInfo li : this.lambdas) {
			if (li.implementationClasses.contains(klass)) {
				return li;
			}
		}

		logger.error("Failed finding info for Lambda: {}", new Object[] { klass });
		return null;
	}

	public LambdaInfo findMatchingLambda(LambdaInfo lie) {
		StopWatch t0 = PerfTimer.start("lambda#findMatchingInfo");
		try {
			int bestScore = 0;
			LambdaInfo bestMatch = null;
			synchronized (this) {
				if (this.matchCache == null) {
					this.matchCache = new IdentityHashMap<LambdaInfo, LambdaInfo>();
				}

				// A cached null looks like a miss, so queries with no match are rescored each
				// time.
				bestMatch = this.matchCache.get(lie);
				if (bestMatch != null) {
					return bestMatch;
				}

				// Only a strictly positive score can win because bestScore starts at 0; ties keep
				// the earliest entry.
				for (LambdaInfo candidate : this.lambdas) {
					int score = scoreMatch(candidate, lie);
					if (score > bestScore) {
						bestMatch = candidate;
						bestScore = score;
					}
				}

				this.matchCache.put(lie, bestMatch);
				return bestMatch;
			}
		} finally {
			t0.stop();
		}
	}

	// Higher score means a closer match; lambdas of a different invoked type never match.
	private static int scoreMatch(LambdaInfo one, LambdaInfo two) {
		// Integer.MIN_VALUE excludes the candidate, since it can never beat the starting score of
		// 0.
		if (!sameType(one.invokedType, two.invokedType)) {
			return -2147483648;
		}
		// For example, the same invoked descriptor (300), the same enclosing method (10), the same
		// line (70) and the same SAM name (30) give 410.
		int score = 0;
		if (sameTypeName(one.invokedTypeDesc, two.invokedTypeDesc)) {
			score += 300;
		}
		if ((one.enclosingMethod.equals(two.enclosingMethod))
				&& (sameTypeName(one.enclosingMethodDesc,
						two.enclosingMethodDesc))) {
			score += 10;
			if (one.lineNumber == two.lineNumber) {
				score += 70;
			}
		}

		if (one.samMethodName.equals(two.samMethodName)) {
			score += 30;
		}
		if (sameSignature(one.samMethodType, two.samMethodType)) {
			score += 30;
		}
		if ((one.originalImplMethod.getTag() == two.originalImplMethod
				.getTag())
				&& (sameName(one.originalImplMethod.getOwner(),
						two.originalImplMethod.getOwner()))
				&& (one.originalImplMethod.getName().equals(
						two.originalImplMethod.getName()))
				&& (sameTypeName(one.originalImplMethod.getDesc(),
						two.originalImplMethod.getDesc()))) {
			score += 50;
		}
		// Generated lambda$ bodies in the same owner can have different names across versions, so
		// their resolved methods' generic signatures are compared; equal non-null signatures add
		// 200.
		if ((one.originalImplMethod.getTag() == two.originalImplMethod
				.getTag())
				&& (sameName(one.originalImplMethod.getOwner(),
						two.originalImplMethod.getOwner()))
				&& (two.originalImplMethod.getName().startsWith("lambda$"))
				&& (one.originalImplMethod.getName().startsWith("lambda$"))) {
			ResolvedMethod remoteMethod = two.getOwnerInfo().getMethods()
					.findMember(two.originalImplMethod.getName(),
							two.originalImplMethod.getDesc());
			ResolvedMethod localMethod = one.getOwnerInfo().getMethods()
					.findMember(one.originalImplMethod.getName(),
							one.originalImplMethod.getDesc());
			if ((remoteMethod != null) && (localMethod != null)) {
				String remoteSignature = remoteMethod.getSignature();
				String localSignature = localMethod.getSignature();
				if ((remoteSignature != null)
						&& (remoteSignature.equals(localSignature))) {
					score += 200;
				}
			}
		}
		if (sameSignature(one.instantiatedMethodType,
				two.instantiatedMethodType)) {
			score += 30;
		}

		return score;
	}

	/**
	 * Every comparison below maps both values through this shared NameMapper instance first, so
	 * two names match when they map to the same string.
	 */
	private static final NameRemapper matcher = NameMapper.instance;

	private static boolean sameType(TypeDescriptor one, TypeDescriptor two) {
		return matcher.mapValue(one).equals(matcher.mapValue(two));
	}

	private static boolean sameName(String one, String two) {
		return matcher.map(one).equals(matcher.map(two));
	}

	private static boolean sameSignature(TypeDescriptor one, TypeDescriptor two) {
		return sameTypeName(one.getDescriptor(),
				two.getDescriptor());
	}

	private static boolean sameTypeName(String one, String two) {
		return matcher.mapMethodDesc(one).equals(matcher.mapMethodDesc(two));
	}
}
