/*
 * Keeps a tree of subject nodes, one per part of a dotted name, each of which may carry publish,
 * delivery and subscribe labels. getSubjectNode creates any missing path nodes through the public
 * constructor, which links each new node into its parent. The label getters walk up to the nearest
 * ancestor that has that label set, so a label covers its subtree unless a descendant sets its
 * own.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.Vector;

	public class Subject {

		private Subject parent;
		private String name;

		private Vector children;

		/**
		 * True only for a node made by the no-argument constructor; getSubjectName stops before
		 * such a node so that its null name never enters a path.
		 */
		private boolean root;

		private Label publishLabel;
		private Label deliveryLabel;
		private Label subscribeLabel;

		// Private routines

		private void addChild(Subject child) {
			children.addElement(child);
		}

		// Public Routines

		Subject() {
			parent = null;
			name = null;
			children = new Vector();
			root = true;
			publishLabel = null;
			deliveryLabel = null;
			subscribeLabel = null;
		}

		/**
		 * The parent must be non-null, because the node adds itself to the parent's children; no
		 * check for an existing child of the same name is made here.
		 */
		public Subject(String nname, Subject pparent) {
			parent = pparent;
			name = nname;
			children = new Vector();
			root = false;
			publishLabel = null;
			deliveryLabel = null;
			subscribeLabel = null;
			parent.addChild(this);
		}

		public synchronized Subject getChild(String nname) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				Subject ch = (Subject) e.nextElement();
				if (ch.name.equals(nname))
					return ch;
			}
			// else
			return null;
		}

		/**
		 * Finds the node of a dotted subject name below this one, creating missing nodes.
		 */
		public synchronized Subject getSubjectNode(String subject) {
			Subject node = this;
			int start = 0;
			int end;
			// Example: "a.b" first takes part "a" (dot at 1, start becomes 2), then "b" (no dot,
			// end is -1, loop ends); an empty string yields one part named "".
			do {
				end = subject.indexOf('.', start);
				String part = subject.substring(start, (end == -1) ? subject.length() : end);
				Subject ch = node.getChild(part);
				node = (ch != null) ? ch : new Subject(part, node);
				start = end + 1;
			} while (end != -1);
			return node;
		}

		public synchronized Subject[] getChildren() {
			Subject[] chs = new Subject[children.size()];
			Enumeration e = children.elements();
			int i = 0;
			while (e.hasMoreElements()) {
				chs[i] = (Subject) e.nextElement();
				i++;
			}
			return chs;
		}

		/**
		 * When no node up to the top has a delivery label, a new Label is returned on each call
		 * and is not stored; the publish and subscribe getters behave the same way.
		 */
		public synchronized Label getDeliveryLabel() {

			if (deliveryLabel != null)
				return deliveryLabel;
			else if (parent == null)
				return new Label();
			// else
			return parent.getDeliveryLabel();
		}

		public synchronized Label getNodeDeliveryLabel() {
			return deliveryLabel;
		}

		public String getNodeName() {
			return name;
		}

		public synchronized Label getNodePublishLabel() {
			return publishLabel;
		}

		public synchronized Label getNodeSubscribeLabel() {
			return subscribeLabel;
		}

		public Subject getParent() {
			return parent;
		}

		public synchronized Label getPublishLabel() {

			if (publishLabel != null)
				return publishLabel;
			else if (parent == null)
				return new Label();
			// else
			return parent.getPublishLabel();
		}

		public String getSubjectName() {
			if (parent == null || parent.root)
				return name;
			// else
			String p = parent.getSubjectName();
			return new String(p + "." + name);
		}

		public synchronized Label getSubscribeLabel() {

			if (subscribeLabel != null)
				return subscribeLabel;
			else if (parent == null)
				return new Label();
			// else
			return parent.getSubscribeLabel();
		}

		public synchronized void setDeliveryLabel(Label arg) {
			deliveryLabel = arg;
		}

		public synchronized void setPublishLabel(Label arg) {
			publishLabel = arg;
		}

		public synchronized void setSubscribeLabel(Label arg) {
			subscribeLabel = arg;
		}

	}
