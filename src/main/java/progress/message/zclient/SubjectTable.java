/*
 * Stores match objects in a tree of SubjectLevel nodes, one level for each dot-separated part,
 * keyed by part code, name and wildcard type. put builds the path and adds the object, and
 * removeSubjectObject takes it off and drops a level left empty. getExact walks down to one level,
 * and getVar runs a wildcard match into SearchResults, using the code-to-name table that put
 * fills.
 */
package progress.message.zclient;

import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * The root of the subject match tree. A pattern part "*" matches one subject part and "#" all the
 * rest.
 */
public class SubjectTable
{
   private SubjectLevel root = new SubjectLevel(0, "");
   private Hashtable names = new Hashtable(); // part code -> part name

   private static short wildType(String part)
   {
      return part.equals("*") ? SubjectLevel.LIMITWILD
         : part.equals("#") ? SubjectLevel.WILD : SubjectLevel.NORMAL;
   }

   public SubjectLevel getExact(int[] matchVect, String subject)
   {
      // The -1 limit keeps empty parts, so "a.b." gives three parts with an empty last one;
      // matchVect must hold a code for every part.
      String[] parts = subject.split("\\.", -1);
      SubjectLevel level = root;
      for (int i = 0; (level != null) && (i < parts.length); i++)
         level = level.findExactChild(matchVect[i], parts[i], wildType(parts[i]));
      return level;
   }

   public void getVar(int[] matchVect, String subject, SearchResults result)
   {
      // a reply carries no subject: it is routed by its address, whose codes name the parts
      if (subject == null)
      {
         StringBuffer s = new StringBuffer();
         for (int i = 0; i < matchVect.length; i++)
         {
            // The table keeps the last name put under each code, and an unknown code leaves its
            // part empty; for example, a known code "a" followed by an unseen code gives "a.".
            String part = (String) names.get(Integer.valueOf(matchVect[i]));
            s.append(i == 0 ? "" : ".").append(part == null ? "" : part);
         }
         subject = s.toString();
      }
      root.matchChildren(matchVect, subject, 0, result);
   }

   /**
    * Returns true when the tree changed, that is when the object was not yet under subject.
    */
   public boolean put(String subject, ISubjectMatchObject obj)
   throws EInvalidSubjectSyntax
   {
      String[] parts = subject.split("\\.", -1);
      SubjectLevel level = root;
      for (int i = 0; i < parts.length; i++)
      {
         // Rejects the empty parts made by "a..b" or by a leading or trailing dot.
         if (parts[i].length() == 0)
            throw new EInvalidSubjectSyntax(subject);
         int code = SubjectUtil.computeSCode(parts[i], 0, parts[i].length());
         short wild = wildType(parts[i]);
         names.put(Integer.valueOf(code), parts[i]);
         SubjectLevel child = level.findExactChild(code, parts[i], wild);
         if (child == null)
         {
            child = new SubjectLevel(code, parts[i], wild);
            level.addSubLevel(child);
         }
         level = child;
      }
      // An object already among this level's local or global values, chosen by localEffect, is not
      // added a second time.
      if (values(level, obj).contains(obj))
         return false;
      level.addValue(obj);
      return true;
   }

   public boolean removeSubjectObject(String subject, ISubjectMatchObject obj)
   {
      SubjectLevel level = getExact(SubjectUtil.computeMatchVector(subject), subject);
      if ((level == null) || !values(level, obj).contains(obj))
         return false;
      level.removeValue(obj);
      // A level left with no children and no values is removed under its last part name, for
      // example "c" for "a.b.c".
      if (!level.hasChildren() && level.getLocalValues().isEmpty()
          && level.getGlobalValues().isEmpty())
         level.remove(subject.substring(subject.lastIndexOf('.') + 1));
      return true;
   }

   private static Vector values(SubjectLevel level, ISubjectMatchObject obj)
   {
      return obj.localEffect() ? level.getLocalValues() : level.getGlobalValues();
   }
}
