/*
 * Keeps a Swing tree model of projects for an explorer view. Root children are project nodes,
 * their children are run nodes, and below a run sit either compound nodes or homologues-series
 * nodes with endgroup and optional peak nodes. addProject and addRun build these levels and call
 * addCompounds or addHomologuesSeries for the run contents; setRunAssigned later marks a run, its
 * direct children and its project as assigned. getNodeByObject checks only the direct children of
 * one node, by identity, while searchDeepForNode walks a whole subtree using equals. Every
 * insertion goes through DefaultTreeModel.insertNodeInto, so tree listeners are notified as nodes
 * appear.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.IonSeries;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.ui.tree.EndgroupTreeNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.HomologuesSeriesTreeNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.IonSeriesTreeNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.PeakTreeNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.PolymerRunNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.ProjectNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;
import de.cydaria.bioinf.sirius.ui.tree.RunNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;

public class ProjectExplorerModel
  extends DefaultTreeModel
{
  /**
   * Controller handed to every ProjectTreeNode this model creates; it is null when the root-only
   * constructor is used.
   */
  private AbstractAppCtrl ctrl;

  /**
   * Logger taken from the component manager's log manager for this class; used for the warnings
   * and errors on failed lookups.
   */
  private Log log;

  public ProjectExplorerModel(TreeNode root)
  {
    this(null, root);
  }

  public ProjectExplorerModel(AbstractAppCtrl ctrl, TreeNode root) {
    super(root);
    this.ctrl = ctrl;
    this.log = AbstractComponentManager.getLogManager().getLog(getClass());
  }

  public ProjectExplorerModel(AbstractAppCtrl ctrl, TreeNode root, boolean asksAllowsChildren) {
    super(root, asksAllowsChildren);
    this.ctrl = ctrl;
    this.log = AbstractComponentManager.getLogManager().getLog(getClass());
  }

  /**
   * Returns the node already present for this project, found among the root's direct children, or
   * builds a new project subtree appended as the root's last child. For a new project each run
   * gets a node numbered from 1 in list order, so the third run gets 3. A polymer run gets
   * homologues-series children only when it reports new series; any other run gets compound
   * children. A null run list leaves the project node without children.
   */
  public ProjectTreeNode addProject(Project project)
  {
    ProjectTreeNode projectNode = (ProjectTreeNode)getNodeByObject(project);

    if (projectNode == null) {
      projectNode = new ProjectTreeNode(this.ctrl, new ProjectNodeObject(project), true, ProjectTreeNode.PROJECT_NODE);

      super.insertNodeInto(projectNode, (MutableTreeNode)this.root, this.root.getChildCount());

      List runs = project.getRuns();
      if (runs != null) {
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
          Object run = it.next();
          TreeNodeObject runObject = null;
          // The PolymerRun test comes first, so a polymer run gets a polymer node and
          // homologues-series children instead of compounds.
          if ((run instanceof PolymerRun))
            runObject = new PolymerRunNodeObject((PolymerRun)run, projectNode.getChildCount() + 1);
          else if ((run instanceof Run))
            runObject = new RunNodeObject((Run)run, projectNode.getChildCount() + 1);
          ProjectTreeNode runNode = new ProjectTreeNode(this.ctrl, runObject, ProjectTreeNode.RUN_NODE);
          super.insertNodeInto(runNode, projectNode, projectNode.getChildCount());
          if ((run instanceof PolymerRun)) {
            if (((PolymerRun)run).newHomologuesSeriesAvailable()) {
              addHomologuesSeries(runNode, ((PolymerRun)run).getHomologuesSeriesList(), false);
            }
          }
          else if ((run instanceof Run)) {
            addCompounds(runNode, ((Run)run).getCompounds(), false, false);
          }
        }

      }

    }

    return projectNode;
  }

  /**
   * Returns false only when the run has no project. If the project has no node yet, it is added
   * first with addProject. That call already creates nodes for the runs the project lists, so the
   * run gets no second node when it is among them. Otherwise the run is first registered with its
   * project and then gets its own node.
   */
  public boolean addRun(Run run)
  {
    DefaultMutableTreeNode parentNode = getNodeByObject(run.getProject());
    boolean shouldAdd = true;
    if (parentNode == null) {
      if (run.getProject() == null)
      {
        this.log.error("Can't add analysis to a project explorer tree! Analysis is not assigned to any project in a project explorer.");

        return false;
      }

      this.log.warn("Problem by adding analysis to a project explorer tree! Analysis is assigned to a project which cannot be found in a project explorer.");
      this.log.warn("Trying to add this project to a project explorer...");

      Project project = run.getProject();
      parentNode = addProject(project);

      if (project.getRuns() != null && project.getRuns().contains(run)) {
        shouldAdd = false;
      }
      else {
        this.log.warn("Project doesn't have a reference to analysis, trying to fix dependencies...");

        project.addRun(run);
      }
    }
    if (shouldAdd) {
      // The run number is its 1-based position among the project's children, counted before the
      // insert, so a project with two runs gives the new one 3.
      TreeNodeObject runObject = new RunNodeObject(run, parentNode.getChildCount() + 1);
      ProjectTreeNode runNode = new ProjectTreeNode(this.ctrl, runObject, ProjectTreeNode.RUN_NODE);
      super.insertNodeInto(runNode, parentNode, parentNode.getChildCount());

      addCompounds(runNode, run.getCompounds(), false, false);
    }

    return true;
  }

  /**
   * Finds the project node among the root's children and then the run node among that project's
   * children, both by identity. It marks the run and its direct children as assigned, then the
   * project node. It returns null when either lookup fails. Deeper nodes, such as peaks under
   * compounds, are not touched.
   */
  public DefaultMutableTreeNode setRunAssigned(Run run)
  {
    DefaultMutableTreeNode runNode = null;
    DefaultMutableTreeNode parentNode = getNodeByObject(run.getProject());
    if (parentNode != null) {
      runNode = getNodeByObject(run, parentNode);
      if (runNode != null) {
        ((ProjectTreeNode)runNode).setAssigned(true);
        for (int i = 0; i < runNode.getChildCount(); i++) {
          ProjectTreeNode childNode = (ProjectTreeNode)runNode.getChildAt(i);
          childNode.setAssigned(true);
        }
        if (!((ProjectTreeNode)parentNode).isAssigned())
          ((ProjectTreeNode)parentNode).setAssigned(true);
      }
      else {
        this.log.warn("Couldn't assign run " + run.toString() + ". Its input entry in the tree is not found!");
      }
    }
    else
    {
      this.log.warn("Couldn't assign run " + run.toString() + ". Input entry for its project in the tree is not found!");
    }

    return runNode;
  }

  /**
   * Overload chosen when the static type is PolymerRun. Any new homologues series are added before
   * marking, so their series nodes are also set assigned by the loop over direct children.
   */
  public DefaultMutableTreeNode setRunAssigned(PolymerRun run)
  {
    DefaultMutableTreeNode runNode = null;
    DefaultMutableTreeNode parentNode = getNodeByObject(run.getProject());
    if (parentNode != null) {
      runNode = getNodeByObject(run, parentNode);
      if (runNode != null && run.newHomologuesSeriesAvailable()) {
        addHomologuesSeries(runNode, run.getHomologuesSeriesList(), false);
      }
      if (runNode != null) {
        ((ProjectTreeNode)runNode).setAssigned(true);
        for (int i = 0; i < runNode.getChildCount(); i++) {
          ProjectTreeNode childNode = (ProjectTreeNode)runNode.getChildAt(i);
          childNode.setAssigned(true);
        }
        if (!((ProjectTreeNode)parentNode).isAssigned())
          ((ProjectTreeNode)parentNode).setAssigned(true);
      }
      else {
        this.log.warn("Couldn't assign run " + run.toString() + ". Its input entry in the tree is not found!");
      }
    }
    else
    {
      this.log.warn("Couldn't assign run " + run.toString() + ". Input entry for its project in the tree is not found!");
    }

    return runNode;
  }

  /**
   * Searches only the root's direct children, so it finds project nodes but not runs or anything
   * deeper.
   */
  public DefaultMutableTreeNode getNodeByObject(Object userObject) {
    return getNodeByObject(userObject, this.root);
  }

  /**
   * Scans only the direct children of parent and compares user objects with ==, so an equal but
   * distinct object is not matched. It returns the first match, or null when none is found or
   * parent is null.
   */
  public DefaultMutableTreeNode getNodeByObject(Object userObject, TreeNode parent)
  {
    if (parent == null) {
      this.log.warn("Couldn't get node for object " + userObject.toString() + " . Parent where it is to be inserted is null!");

      return null;
    }

    DefaultMutableTreeNode foundNode = null;

    for (int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)parent.getChildAt(i);
      if (userObject == childNode.getUserObject()) {
        foundNode = childNode;
        break;
      }
    }

    return foundNode;
  }

  public DefaultMutableTreeNode searchDeepForNode(Object userObject) {
    return searchDeepForNode(userObject, this.root);
  }

  /**
   * Iterative pre-order depth-first search that matches with equals and returns the first match,
   * or null. The stack holds the current path. Each step looks at the top node and descends into
   * its last not-yet-visited child, so children are explored from the last index to the first. For
   * a root with children A and B, where A has a child a1, the order is root, B, A, a1. The visited
   * set works on identity, so equal nodes in different places are kept apart.
   */
  public DefaultMutableTreeNode searchDeepForNode(Object userObject, TreeNode parent)
  {
    Stack stack = new Stack();
    Set<TreeNode> visitedNodes = Collections.newSetFromMap(new IdentityHashMap<TreeNode, Boolean>());
    DefaultMutableTreeNode node = null;

    if ((parent instanceof DefaultMutableTreeNode)) {
      stack.push((DefaultMutableTreeNode)parent);
      visitedNodes.add(parent);

      while (!stack.isEmpty()) {
        DefaultMutableTreeNode candidate = (DefaultMutableTreeNode)stack.peek();

        visitedNodes.add(candidate);

        // A null userObject would throw here on the first candidate.
        if (userObject.equals(candidate.getUserObject())) {
          node = candidate;
          break;
        }if (candidate.getChildCount() == 0) {
          stack.pop();
        }
        else
        {
          boolean hasUnvisitedChildNodes = false;
          for (int i = candidate.getChildCount() - 1; i >= 0; i--) {
            TreeNode child = candidate.getChildAt(i);
            if (((child instanceof DefaultMutableTreeNode)) && (!visitedNodes.contains(child))) {
              stack.push((DefaultMutableTreeNode)child);
              hasUnvisitedChildNodes = true;
              break;
            }
          }

          // All children have been explored, so the node is removed and the search resumes at its
          // parent.
          if (!hasUnvisitedChildNodes)
            stack.pop();
        }
      }
    }
    return node;
  }

  /**
   * Assumes every root child holds a Project as its user object; any other type makes the cast
   * throw.
   */
  public List<Project> getProjects()
  {
    List projects = new ArrayList();
    for (int i = 0; i < this.root.getChildCount(); i++) {
      DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)this.root.getChildAt(i);
      projects.add((Project)childNode.getUserObject());
    }
    return projects;
  }

  /**
   * Returns the project nodes marked assigned, in the order they appear under the root.
   */
  public List<ProjectTreeNode> getAssignedProjectNodes() {
    List assignedProjectNodes = new ArrayList();
    for (int i = 0; i < this.root.getChildCount(); i++) {
      ProjectTreeNode childNode = (ProjectTreeNode)this.root.getChildAt(i);
      if (childNode.isAssigned()) {
        assignedProjectNodes.add(childNode);
      }
    }
    return assignedProjectNodes;
  }

  /**
   * Appends one node per ion series, numbered by its 0-based list position. When withPeaks is set,
   * each series node gets one peak node per peak in the series' order.
   */
  public void addIonSeries(MutableTreeNode parentNode, List<IonSeries> ionSeries, boolean withPeaks)
  {
    for (int i = 0; i < ionSeries.size(); i++) {
      IonSeries series = ionSeries.get(i);

      Integer compoundIndex = new Integer(0);

      IonSeriesTreeNodeObject ionSeriesObject = new IonSeriesTreeNodeObject(series, i);

      ProjectTreeNode ionSeriesNode = new ProjectTreeNode(this.ctrl, ionSeriesObject, withPeaks, ProjectTreeNode.ION_SERIES_NODE);

      super.insertNodeInto(ionSeriesNode, parentNode, parentNode.getChildCount());

      if (withPeaks)
        for (Iterator j = series.getPeaks().iterator(); j.hasNext(); ) {
          Peak peak = (Peak)j.next();

          ProjectTreeNode peakNode = new ProjectTreeNode(this.ctrl, new PeakTreeNodeObject(peak), false, ProjectTreeNode.PEAK_NODE);

          insertNodeInto(peakNode, ionSeriesNode, ionSeriesNode.getChildCount());
        }
    }
  }

  /**
   * Sorts the caller's list in place with the size comparator, then inserts from the last element
   * to the first, so the last sorted series becomes the first child. Numbers count from 1 in that
   * reversed order: with three series, index 2 gets 1, index 1 gets 2 and index 0 gets 3.
   * Endgroups are sorted and numbered the same way under each series.
   */
  public void addHomologuesSeries(MutableTreeNode parentNode, List<HomologuesSeries> homSeries, boolean withPeaks)
  {
    if (homSeries == null) {
      return;
    }
    Collections.sort(homSeries, HomologuesSeries.SizeComparator);

    for (int i = homSeries.size() - 1; i >= 0; i--) {
      HomologuesSeries series = homSeries.get(i);

      HomologuesSeriesTreeNodeObject homSeriesObject = new HomologuesSeriesTreeNodeObject(this, null, series, homSeries.size() - i);

      ProjectTreeNode homSeriesNode = new ProjectTreeNode(this.ctrl, homSeriesObject, true, ProjectTreeNode.HOMOLOGUES_SERIES_NODE);

      // The node object is created before its node exists, so the back-reference is set here,
      // right after the node is built.
      homSeriesObject.setTreeNode(homSeriesNode);

      super.insertNodeInto(homSeriesNode, parentNode, parentNode.getChildCount());

      Collections.sort(series.getEndgroups(), Endgroup.SizeComparator);

      for (int j = series.getEndgroups().size() - 1; j >= 0; j--) {
        Endgroup endgroup = series.getEndgroups().get(j);

        EndgroupTreeNodeObject endgroupObject = new EndgroupTreeNodeObject(this, null, endgroup, series.getEndgroups().size() - j);

        ProjectTreeNode endgroupNode = new ProjectTreeNode(this.ctrl, endgroupObject, withPeaks, ProjectTreeNode.ENDGROUP_NODE);

        endgroupObject.setTreeNode(endgroupNode);

        super.insertNodeInto(endgroupNode, homSeriesNode, homSeriesNode.getChildCount());

        if (withPeaks) {
          for (Iterator k = endgroup.getPeaks().iterator(); k.hasNext(); ) {
            Peak peak = (Peak)k.next();

            ProjectTreeNode peakNode = new ProjectTreeNode(this.ctrl, new PeakTreeNodeObject(peak), false, ProjectTreeNode.PEAK_NODE);

            insertNodeInto(peakNode, endgroupNode, endgroupNode.getChildCount());
          }
        }
      }
      // The series' own peaks are appended after all its endgroup nodes, so the endgroups always
      // come first among the series' children.
      if (withPeaks) {
        for (Iterator peakIt = series.getPeaks().iterator(); peakIt.hasNext(); ) { Peak peak = (Peak)peakIt.next();

          ProjectTreeNode peakNode = new ProjectTreeNode(this.ctrl, new PeakTreeNodeObject(peak), false, ProjectTreeNode.PEAK_NODE);

          insertNodeInto(peakNode, homSeriesNode, homSeriesNode.getChildCount());
        }
      }
    }
  }

  /**
   * Sorts the caller's list in place by neutral mass, so compound nodes appear in that order, each
   * appended after the parent's existing children. When withPeaks is set, each compound node gets
   * its peaks as leaf children.
   */
  public void addCompounds(MutableTreeNode parentNode, List<Compound> compounds, boolean canAssign, boolean withPeaks)
  {
    Collections.sort(compounds, Compound.NeutralMassComparator);

    Collections.sort(compounds, Compound.NeutralMassComparator);

    Map mass2index = new HashMap();

    for (int i = 0; i < compounds.size(); i++) {
      Compound compound = compounds.get(i);

      Integer compoundIndex = new Integer(0);

      Double neutralMass = compound.getNeutralMass();

      if (neutralMass != null) {
        boolean found = false;

        for (Iterator it = mass2index.keySet().iterator(); it.hasNext(); ) {
          Double massToMatch = (Double)it.next();

          if ((neutralMass != null) && (Math.abs(neutralMass.doubleValue() - massToMatch.doubleValue()) < 0.5D)) {
            compoundIndex = Integer.valueOf(((Integer)mass2index.get(massToMatch)).intValue() - 1);
            found = true;
            break;
          }if (compoundIndex.intValue() < ((Integer)mass2index.get(massToMatch)).intValue())
            compoundIndex = (Integer)mass2index.get(massToMatch);
        }
        if (!found)
          mass2index.put(neutralMass, Integer.valueOf(compoundIndex.intValue() + 1));
      }
      else {
        compoundIndex = Integer.valueOf(i - mass2index.size());
      }

      // A compound node counts as assigned only where assigning is allowed (the input validation)
      // and the compound has modifications; in the explorer a finished run marks it.
      ProjectTreeNode compoundNode = new ProjectTreeNode(this.ctrl, compound, withPeaks, ProjectTreeNode.COMPOUND_NODE, canAssign && compound.haveModificationsAssigned());

      super.insertNodeInto(compoundNode, parentNode, parentNode.getChildCount());

      // Peak nodes are created with false, the same flag used for the other peak leaves.
      if (withPeaks)
        for (Peak peak : compound.getPeaks())
          insertNodeInto(new ProjectTreeNode(this.ctrl, new PeakTreeNodeObject(peak), false, ProjectTreeNode.PEAK_NODE), compoundNode, compoundNode.getChildCount());
    }
  }
}
