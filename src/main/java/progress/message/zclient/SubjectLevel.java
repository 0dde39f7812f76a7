/*
 * Forms one level of a matching tree in which each level stands for one part of a dotted subject,
 * keyed by an integer part code. Ordinary children stay sorted by code for binary search, parts
 * that share a code but differ in name hang off the stored child as alternates, and wild and
 * limit-wild children sit in their own slots. matchChildren walks a vector of per-part codes
 * together with the subject string and reports values to a SearchResults. findExactChild leaves
 * searchIndex where insertChild then inserts, and insertChild resets it.
 */
package progress.message.zclient;

import java.io.Serializable;
import java.util.Vector;

	public class SubjectLevel implements Serializable {
		private Vector children;
		/**
		 * Position found by the last findExactChild, either the matching index or the sorted
		 * insertion point; -1 means no search is pending.
		 */
		private int searchIndex;
		private int code;

		private String name;

		/**
		 * Values are split by localEffect(): local ones are reported only when a match ends at
		 * this level, while global ones are also told of every prefix match passing through it.
		 */
		private Vector localValues;
		private Vector globalValues;

		private SubjectLevel limitWildChild;
		private SubjectLevel wildChild;

		private short wildType;
		private SubjectLevel parent;

		public static final short NORMAL = 0;
		public static final short LIMITWILD = 1;
		public static final short WILD = -1;

		// ALTERNATES
		private boolean alternatesPresent;
		private Vector alternates = null;
		private SubjectLevel alternateOwner = null;

		public SubjectLevel(int partCode, String partName) {
			this(partCode, partName, false);
		}

		public SubjectLevel(int partCode, String partName,
		                    ISubjectMatchObject value, short wild) {
			this(partCode, partName, value, false);
			wildType = wild;
		}

		public SubjectLevel(int partCode, String partName,
		                    ISubjectMatchObject value, boolean alt) {
			this(partCode, partName, alt);
			if (value != null)
				if (value.localEffect())
					localValues.addElement(value);
				else
					globalValues.addElement(value);
		}

		public SubjectLevel(int partCode, String partName, short wild) {
			this(partCode, partName, false);
			wildType = wild;
		}

		public SubjectLevel(int partCode, String partName, boolean altPresent) {
			children = new Vector();
			searchIndex = -1;
			code = partCode;
			name = partName;
			localValues = new Vector();
			globalValues = new Vector();
			limitWildChild = null;
			wildChild = null;
			wildType = NORMAL;
			parent = null;
			alternatesPresent = altPresent;
		}

		/**
		 * wildType picks the slot: a later wild or limit-wild child replaces the earlier one,
		 * while a normal child goes through insertChild and so may become an alternate.
		 */
		public void addSubLevel(SubjectLevel add) {
			add.parent = this;
			switch (add.wildType) {
			default:
				insertChild(add);
				break;
			case LIMITWILD:
				limitWildChild = add;
				break;
			case WILD:
				wildChild = add;
				break;
			}
		}

		private void addAlternate(SubjectLevel alt) {
			alt.alternateOwner = this;
			if (getName().equals(alt.getName())) {
				// same name as this level: not an alternate.
				return;
			}

			// init alternates vector
			if (alternates == null) {
				alternates = new Vector();
			}

			// if this alternate already exists replace it with the new one.
			for (int i = 0; i < alternates.size(); i++) {
				SubjectLevel curr = (SubjectLevel) alternates.elementAt(i);
				if (curr.getName().equals(alt.getName())) {
					alternates.setElementAt(alt, i);
					return;
				}
			}
			alternatesPresent = true;
			alt.setAlternatesPresent(true);
			alternates.addElement(alt);
		}

		public void addValue(ISubjectMatchObject add) {
			if (add.localEffect()) {
				if (!localValues.contains(add))
					localValues.addElement(add);
			} else {
				if (!globalValues.contains(add))
					globalValues.addElement(add);
			}
		}

		/**
		 * Example: for child codes [3, 7, 9] and partCode 8, mid 1 (7 < 8) sets low and
		 * searchIndex to 2, then mid 2 (9 > 8) sets high to 2. The loop ends with a null result
		 * and searchIndex 2, where 8 would keep the order. With no children searchIndex is 0.
		 */
		public SubjectLevel findExactChild(int partCode, String partName, int wild) {
			SubjectLevel result;
			result = null;
			switch (wild) {
			default: {
				SubjectLevel curr = null;
				searchIndex = 0;
				int low = 0;
				int high = children.size();
				int mid;
				while (low < high) {
					mid = (((high - low) / 2) + low);
					curr = (SubjectLevel) children.elementAt(mid);
					if (curr.code > partCode) {
						// [low,mid) contains possible matches.
						high = mid;
						searchIndex = mid;
					} else if (curr.code < partCode) {
						// (mid,high] contains possible matches.
						low = mid + 1;
						searchIndex = mid + 1;
					} else if (curr.code == partCode) {
						// codes match; look the name up among mid and its alternates.
						searchIndex = mid;
						// A code match is not a name match; only this child and its alternates are
						// checked, and null comes back if none has the name.
						result = curr.findNamedChild(partName);
						break;
					}
				}
			}
				break;

			case LIMITWILD:
				result = limitWildChild;
				break;
			case WILD:
				result = wildChild;
				break;
			}
			return result;
		}

		private SubjectLevel findNamedChild(String partName) {
			if (getName().equals(partName)) {
				return this;
			} else {
				// we know that this matches the codes, and that it's
				// not the subject that we're looking for, so let's check
				// alternates.
				if (alternates != null) {
					for (int i = 0; i < alternates.size(); i++) {
						SubjectLevel curr = (SubjectLevel) alternates
						.elementAt(i);
						if (curr.getName().equals(partName))
							return curr;
					}
				} else {
					return null;
				}
			}
			return null;
		}

		/**
		 * Picks out part number depth (counting from 0) of the dotted subject and looks it up
		 * among this level and its alternates. For "a.b.c" at depth 1 the loop stops at pos 2 and
		 * last 3, giving "b". A depth beyond the last part yields the last part.
		 */
		private SubjectLevel findChildAtDepth(String subject, int depth) {
			int pos = 0;
			int last = -1;
			for (int i = 0; i <= depth; i++) {
				pos = last + 1;
				last = subject.indexOf('.', pos);
				if (last == -1) {
					last = subject.length();
					break;
				}
			}

			return findNamedChild(subject.substring(pos, last));
		}

		public Vector getGlobalValues() {
			return globalValues;
		}

		private String getName() {
			return name;
		}

		public Vector getLocalValues() {
			return localValues;
		}

		public boolean hasChildren() {
			return (!children.isEmpty() || (limitWildChild != null) || (wildChild != null));
		}

		private boolean getAlternatesPresent() {
			return alternatesPresent;
		}

		private void insertChild(SubjectLevel newChild) {
			// The "else" case below can happen when a new
			// level is added but its subject name is an alternate
			// of one already existing at the same level. Most of
			// the time addSubLevel is preceded by a get() call to
			// figure out how much of the match vector to examine and
			// that call leaves searchIndex pointing to the alternate.
			// If the caller *doesn't* call get(), we have to do some
			// extra work.
			if (searchIndex == -1) {
				findExactChild(newChild.code, newChild.getName(), NORMAL);
			}
			// Same code and same name replaces the stored child; same code with another name makes
			// the new level an alternate of it; otherwise it goes in at searchIndex, keeping
			// children sorted by code.
			if (searchIndex < children.size()) {
				SubjectLevel match = (SubjectLevel) children
				.elementAt(searchIndex);
				if (newChild.code == match.code) {
					if (newChild.getName().equals(match.getName())) {
						children.removeElementAt(searchIndex);
						children.insertElementAt(newChild, searchIndex);
					} else {
						match.addAlternate(newChild);
					}
				} else {
					children.insertElementAt(newChild, searchIndex);
				}
			} else {
				children.addElement(newChild);
			}
			searchIndex = -1;
		}

		private void matchChildLevel(int[] matchVect, String subject, int depth,
		                             SearchResults result, SubjectLevel current) {
			int start;
			SubjectLevel check;

			start = depth + 1;
			// The wild level consumes parts depth through j-1, so each later position j where
			// current fits is tried. A limit-wild child fits any part and continues matching from
			// itself at j+1.
			for (int j = start; j < matchVect.length; j++)
				if ((current.wildType == SubjectLevel.LIMITWILD)
				    || (current.code == matchVect[j])) {
					check = (current.wildType == SubjectLevel.LIMITWILD) ? current
					        : current.findChildAtDepth(subject, j);
					if (check != null)
						check.matchChildren(matchVect, subject, j + 1, result);
				}
		}

		/**
		 * Recurses one part per level, with depth indexing the part this level's children must
		 * match. A limit-wild child takes any single part, a wild child with children goes through
		 * matchWildcardSubtree, and an exact child is found by code and then by name. When none of
		 * these continues the walk, finishMatch(false) tells global values the match stopped here.
		 */
		public void matchChildren(int[] matchVect, String subject, int depth,
		                   SearchResults result) {
			boolean doneMatch = true;
			SubjectLevel check;
			addPrefixMatches(result);
			// The whole vector is consumed, so this level is an end point and its local values are
			// reported.
			if (depth == matchVect.length) {
				finishMatch(result, true);
				return;
			}
			if (wildChild != null) {
				// A wild child with nothing below it matches whatever remains, so it is finished
				// at once as a full match.
				if (!wildChild.hasChildren()) {
					wildChild.addPrefixMatches(result);
					wildChild.finishMatch(result, true);
				} else {
					doneMatch = false;
					wildChild.matchWildcardSubtree(matchVect, subject, depth, result);
				}
			}
			if (limitWildChild != null) {
				doneMatch = false;
				limitWildChild.matchChildren(matchVect, subject, depth + 1, result);
			}
			int low = 0;
			int high = children.size();

			while (low < high) {
				int mid = (((high - low) / 2) + low);
				SubjectLevel curr = (SubjectLevel) children.elementAt(mid);
				if (curr.code > matchVect[depth]) {
					high = mid;
				} else if (curr.code < matchVect[depth]) {
					low = mid + 1;
				} else if (curr.code == matchVect[depth]) {
					check = curr.findChildAtDepth(subject, depth);
					if (check != null) {
						doneMatch = false;
						check.matchChildren(matchVect, subject, depth + 1, result);
					}
					break;
				}
			}
			if (doneMatch)
				finishMatch(result, false);
		}

		private void matchWildcardSubtree(int[] matchVect, String subject,
		                                  int depth, SearchResults result) {
			if (depth == matchVect.length) {
				finishMatch(result, true);
				return;
			}

			// The wild level matches all remaining parts by itself, so it is finished as a full
			// match before the walk tries to resume at a later part through its children.
			finishMatch(result, true);
			if (limitWildChild != null)
				matchChildLevel(matchVect, subject, depth, result, limitWildChild);
			for (int i = 0; i < children.size(); i++) {
				SubjectLevel current = (SubjectLevel) children.elementAt(i);
				matchChildLevel(matchVect, subject, depth, result, current);
			}
		}

		private void addPrefixMatches(SearchResults result) {
			for (int i = 0; i < globalValues.size(); i++)
				((ISubjectMatchObject) globalValues.elementAt(i)).prefixMatch(result);
		}

		private void finishMatch(SearchResults result, boolean local) {
			if (local)
				result.addLocalObjects(localValues);
			for (int i = 0; i < globalValues.size(); i++)
				((ISubjectMatchObject) globalValues.elementAt(i)).doneMatch(result,
				                                                            local);
		}

		/**
		 * Removes this level from the tree, then prunes upward: a parent left with no children and
		 * no values is removed in turn, stopping at a level with no parent.
		 */
		public void remove(String subject) {
			if (getAlternatesPresent()) {
				// If subject names this level or one of its alternates, the change is made in
				// place and nothing is unlinked from the parent.
				if (removeAlternate(subject)) {
					return; // don't keep processing.
				}
			}
			if (parent == null)
				return;
			if (parent.limitWildChild == this) { // no alt needed.
				parent.limitWildChild = null;
			} else if (parent.wildChild == this) { // no alt needed.
				parent.wildChild = null;
			} else if (getAlternatesPresent() && (alternateOwner != this)) {
				alternateOwner.removeAlternate(subject);
			} else {
				parent.children.removeElement(this);
			}

			if (((!parent.hasChildren()) && parent.localValues.isEmpty() && parent.globalValues
			    .isEmpty()))
				parent.remove(parent.getName());
		}

		private boolean removeAlternate(String alternate) {
			SubjectLevel match = null;
			// Removing the level's own name promotes the first alternate by copying its name,
			// values, wild slots and children into this object, so the level keeps its slot in the
			// parent's sorted children. With no alternate it returns false.
			if (alternate.equals(getName())) {
				if ((alternates != null) && (alternates.size() > 0)) {
					// the first alternate takes this level's place.
					match = (SubjectLevel) alternates.elementAt(0);
					alternates.removeElementAt(0);
					name = match.name;
					globalValues = match.globalValues;
					localValues = match.localValues;
					wildChild = match.wildChild;
					limitWildChild = match.limitWildChild;
					wildType = match.wildType;
					children = match.children;
					if (alternates.size() == 0) {
						alternates = null;
						alternatesPresent = false;
					}
					return true;
				}
			} else {
				for (int i = 0; i < alternates.size(); i++) {
					SubjectLevel curr = (SubjectLevel) alternates.elementAt(i);
					if (curr.getName().equals(alternate)) {
						alternates.removeElementAt(i);
						if (alternates.size() == 0) {
							alternates = null;
							alternatesPresent = false;
						}
						return true;
					}
				}
			}
			return false;
		}

		public void removeValue(ISubjectMatchObject remove) {
			if (remove.localEffect()) {
				localValues.removeElement(remove);
			} else {
				globalValues.removeElement(remove);
			}
		}

		private void setAlternatesPresent(boolean value) {
			alternatesPresent = value;
		}

	}
