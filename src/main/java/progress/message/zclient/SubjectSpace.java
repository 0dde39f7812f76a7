/*
 * Answers subject lookups against a SubjectTable through a cache. Each subject becomes a match
 * vector via SubjectUtil, and results are computed once into a fresh SearchResults, memoized under
 * the vector and subject, and copied into the caller's result. put and removeSubjectObject drop
 * the whole cache whenever the table reports a change, so cached results never outlive a table
 * edit. Most public methods are synchronized on this object, and the getVarCollisionOK forms reach
 * the synchronized getVar.
 */
package progress.message.zclient;

import java.util.Date;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.IntVectorTable;
import progress.message.util.Memoization;

public class SubjectSpace extends DebugObject {

	private Memoization cache;
	private IntVectorTable vectorTable = null;
	/**
	 * Code of the first part of system subjects; getVar compares matchVect[0] with it.
	 */
	static int systemCode = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS"
	                                                 .length());

	protected SubjectTable subjectTable = new SubjectTable();

	public SubjectSpace(int cachesize) {
		super((DebugState.GLOBAL_DEBUG_ON ? "SubjectSpace" : null));
		vectorTable = new IntVectorTable();
		cache = new Memoization(vectorTable, cachesize);
	}

	public synchronized void get(String subject, SearchResults result) {
		getVar(SubjectUtil.computeMatchVector(subject), subject, result);
	}

	/**
	 * The copy flag is passed on as collisionOK.
	 */
	public synchronized void get(String subject, SearchResults result,
	                             boolean copy) {
		getVar(SubjectUtil.computeMatchVector(subject), subject, result, copy);
	}

	public synchronized void getCollisionOK(String subject, SearchResults result) {
		getVar(SubjectUtil.computeMatchVector(subject), subject, result, true);
	}

	public synchronized Vector getExactGlobals(String subject) {
		return getExactGlobals(SubjectUtil.computeMatchVector(subject), subject);
	}

	public synchronized Vector getExactGlobals(int[] matchVect, String subject) {
		SubjectLevel sl = subjectTable.getExact(matchVect, subject);
		if (sl != null)
			return sl.getGlobalValues();
		else
			return null;
	}

	public synchronized Vector getExactLocals(String subject) {
		return getExactLocals(SubjectUtil.computeMatchVector(subject), subject);
	}

	public synchronized Vector getExactLocals(int[] matchVect, String subject) {
		SubjectLevel sl = subjectTable.getExact(matchVect, subject);
		if (sl != null)
			return sl.getLocalValues();
		else
			return null;
	}

	public synchronized void getVar(byte[] p_matchCodes, int maxVals,
	                                String subject, SearchResults result) {
		getVar(p_matchCodes, maxVals, subject, result, false);
	}

	public synchronized void getVar(byte[] p_matchCodes, int maxVals,
	                                String subject, SearchResults result, boolean collisionOK) {
		getVar(SubjectUtil.convertVarFmtToMatchVector(p_matchCodes, maxVals),
		       subject, result, collisionOK);
	}

	public synchronized void getVar(int[] matchVect, String subject,
	                                SearchResults result) {
		getVar(matchVect, subject, result, false);
	}

	public synchronized void getVar(int[] matchVect, String subject,
	                                SearchResults result, boolean collisionOK) {
		SearchResults cached = null;
		// special-case system subjects: they bypass the cache
		if ((matchVect.length >= 3) &&
		    (matchVect[0] == systemCode) &&
		    (matchVect[2] == 0x92882920)) {
			// Fresh results are filled on each call and only copied out, so these lookups never
			// add or evict cache entries.
			SearchResults sysres = result.newResults();
			subjectTable.getVar(matchVect, subject, sysres);
			sysres.copyInto(result);
		} else {
			// On a miss the table fills results obtained from result.newResults(), and those are
			// cached; in either case the caller receives them through copyInto.
			cached = (SearchResults) cache.get(matchVect, subject,
			                                   collisionOK);
			if (cached == null) {
				cached = result.newResults();
				subjectTable.getVar(matchVect, subject, cached);
				// A null from put is taken to mean the cache could not hold the entry: the cache
				// is rebuilt empty and the put is retried once, with its result not checked.
				if (cache.put(matchVect, cached, subject) == null) {
					if (debugOn)
						debug("Resetting cache " + (new Date()));
					resetCache();
					cache.put(matchVect, cached, subject);
				}
			}
			cached.copyInto(result);
		}
	}

	public void getVarCollisionOK(byte[] p_matchCodes, int maxVals,
	                              String subject, SearchResults result) {
		getVar(p_matchCodes, maxVals, subject, result, true);
	}

	public void getVarCollisionOK(int[] matchVect, String subject,
	                              SearchResults result) {
		getVar(matchVect, subject, result, true);
	}

	public synchronized void put(String subject,
	                             ISubjectMatchObject subjObject)
	throws EInvalidSubjectSyntax {
		if (subjectTable.put(subject, subjObject)) {
			resetCache();
		}
	}

	public synchronized void removeSubjectObject(String subject,
	                                             ISubjectMatchObject subjObject) {
		if (subjectTable.removeSubjectObject(subject, subjObject))
			resetCache();
	}

	/**
	 * The maximum size is read from the old cache before it is replaced; the new cache shares the
	 * same vectorTable.
	 */
	public void resetCache() {
		cache.clearLRUStack();
		cache = new Memoization(vectorTable, cache.getMaxEntries());
	}
}
