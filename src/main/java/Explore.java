/*
 * Builds a Swing panel holding a tree that groups registered servers by the dot-separated parts of
 * their getNameReversed string, and counts how many server leaves the user has selected. Servers
 * come in through AddNode or updateTree and are kept both in a name-to-ServerNode table and in a
 * sorted set. MakeTree rebuilds every tree node from that set through insertNode(ServerNode),
 * which keys each node by its accumulated path in dmtNodeTable so that shared prefixes reuse one
 * node. Selection events walk the affected subtrees, flip each ServerNode's selected flag and
 * opacity, and show a running count in a text field that the first MakeTree call creates.
 */
import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class Explore extends JPanel implements TreeSelectionListener, TreeWillExpandListener {

	private JTextField currentSelectionField;

	private ExplorerNode root = null ;
	private DefaultTreeModel treemodel = null ;
	private JTree tree = null ;

	/**
	 * Sorted set with no comparator, so ServerNode elements must be mutually comparable. MakeTree
	 * inserts servers in this order, so sibling nodes appear in it.
	 */
	private TreeSet tsServers = new TreeSet() ;
	private Display display = null ;

	/**
	 * Used only as the initial capacity of the two hashtables.
	 */
	private int MaxServerLimit = 256 ;
	/**
	 * Running count of selected server leaves, adjusted by valueChanged and reset to zero once
	 * nothing is selected.
	 */
	private int iTotalSelected = 0 ;

	/**
	 * NODETABLE maps a server name to its ServerNode; dmtNodeTable maps a path key (or, for
	 * leaves, the server name) to its tree node.
	 */
	private Hashtable NODETABLE, dmtNodeTable, TreeNodes ;
	private boolean isFirst = true ;
	/**
	 * Set while treeWillExpand runs, because its own expandPath call triggers this listener again.
	 */
	private boolean Expanding = false ;

	/**
	 * The scroll pane and status field are not added here; the first MakeTree call adds them.
	 */
	public Explore( Display display ) {
		super() ;

		root = new ExplorerNode("NetSolve Production Grid") ;
		treemodel = new DefaultTreeModel( root ) ;
		tree = new JTree( treemodel ) ;	

		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() ;	
		renderer.setLeafIcon( Viewer.getImageIcon(Viewer.SVRNODE_IMG_ID)) ;
		renderer.setClosedIcon( Viewer.getImageIcon(Viewer.SVRCLUSTER_IMG_ID)) ;
		renderer.setOpenIcon( Viewer.getImageIcon(Viewer.SVRCLUSTER_SELECTED_IMG_ID)) ;
		tree.setCellRenderer( renderer ) ;

		tree.addTreeWillExpandListener( this ) ;
		this.display = display ;

		NODETABLE = new Hashtable(MaxServerLimit) ;	
		dmtNodeTable = new Hashtable(MaxServerLimit*10) ;
	
		this.setLayout( new BorderLayout()) ;
	}
  
	/**
	 * Only registers the server; it appears in the tree after MakeTree runs.
	 */
	public void AddNode(ServerNode node) {
		NODETABLE.put( node.getName(), node ) ;
		tsServers.add( node ) ;
	}

	public void cleanUp() {
		if( NODETABLE != null )
			NODETABLE.clear() ;
		if( dmtNodeTable != null ) 
			dmtNodeTable.clear() ;
		if( tsServers != null ) 
			tsServers.clear() ;
		if( root != null )
			root.removeAllChildren() ;
		if( treemodel!= null )
			treemodel.nodeStructureChanged( root ) ;		
		if( tree != null ) 
			tree.removeAll() ;
	}

	public int getNodeSize() {
		return NODETABLE.size() ;
	}

	public boolean isServer( String name ) {
		return NODETABLE.containsKey( name ) ;
	}

	public ExplorerNode getRoot() {
		return root ;
	}

	public boolean getAnyItemsSelected() {
		if( tree != null ) 
			return tree.getSelectionCount() > 0 ;
		else
			return false ;
	}

	public JTree getTree() {
		return tree ;
	}

	private boolean flag = true ;

/**
 * Each non-final token becomes a node keyed by the tokens so far, each followed by a dot. The
 * final token may first get a group node for its digit-free prefix and then, on one more pass
 * driven by tempNode, its own leaf keyed by the server name. Reversed "edu.utk.node12" gives the
 * keys "edu.", "edu.utk.", "edu.utk.node*" and the server name.
 */
private void insertNode( ServerNode server ) {
	String DMTID = "";
	String tokenNode = null;
	String tempNode = null;
	ExplorerNode newNode = null;
	ExplorerNode temp = root;

	StringTokenizer st = new StringTokenizer(server.getNameReversed(), ".");
	while (st.hasMoreTokens() || (tempNode != null)) {
		if (st.hasMoreTokens()) {
			tokenNode = st.nextToken();
		}	
		if (!st.hasMoreTokens() && (tempNode == null)) {
			// Find where the trailing numeric part of the last token starts
			int j = tokenNode.length();
			int i = -1;
			for (int k = 0; k < 10; k++) {
					i = tokenNode.indexOf(new Integer(k).toString(), i+1);
					while ( ( i != -1 ) && ( j != i ) ) {
						if ( i > -1 && i < j) {
							// j ends at the lowest index of a digit followed by a digit, or of a
							// final digit after a non-digit or alone. For example, "node12" gives
							// j = 4, and "host" leaves j at its length.
							if ( ( i != tokenNode.length() - 1 && tokenNode.charAt(i+1)>='0' && tokenNode.charAt(i+1)<='9' ) || ( i == tokenNode.length() - 1 && ( i == 0 || tokenNode.charAt(i-1)<'0' || tokenNode.charAt(i-1)>'9' ) )) {
								j = i;
							}
						}
						i = tokenNode.indexOf(new Integer(k).toString(), i+1);
				}
			}

			// For "node12" with j = 4 this yields the group label "node*". The full token is kept
			// in tempNode, so the loop runs once more even though no tokens remain.
			if (j != tokenNode.length()) {
				tempNode = tokenNode;
				tokenNode = tempNode.substring(0, j);
				tokenNode = tokenNode + "*";
				DMTID = DMTID + tokenNode;
			} else {
				DMTID = server.getName();
			}
		} 
		else {
			if (tempNode != null) {
				tokenNode = tempNode;
				DMTID = server.getName();
				tempNode = null;
			} else {
				DMTID = DMTID + tokenNode + ".";
			}
		}	
		// Reusing the node stored under the same key makes servers with a common prefix share
		// parents; otherwise a new child goes under the current node.
		if ( dmtNodeTable.containsKey(DMTID) ) {
			temp = (ExplorerNode)dmtNodeTable.get(DMTID);
		} else {
			newNode = new ExplorerNode( tokenNode );
			newNode.setName(DMTID);
			temp.add(newNode);
			dmtNodeTable.put(DMTID, newNode);
			temp = newNode;
		}
	}	
}

	/**
	 * The tree is rebuilt from scratch, so dmtNodeTable must be cleared with the children or stale
	 * keys would point at detached nodes.
	 */
	public void MakeTree() {
		if( root != null && root.getChildCount() > 0 ) {
			root.removeAllChildren() ;
			dmtNodeTable.clear() ;
			isFirst = false ;
		}

		for( Iterator e = tsServers.iterator() ; e.hasNext() ;)  
			insertNode((ServerNode)e.next()) ;

		

		// Only the first build adds the selection listener, scroll pane and status field; later
		// builds just refresh the total.
		if( isFirst ) {
			tree.putClientProperty("JTree.lineStyle", "Angled") ;
			tree.addTreeSelectionListener( this ) ;
	
			add( new JScrollPane(tree), BorderLayout.CENTER ) ;
	
			currentSelectionField = new JTextField("Total: "+tsServers.size()) ;	
			add( currentSelectionField, BorderLayout.SOUTH ) ;
	
			setVisible( true ) ;
		} else
			currentSelectionField.setText("Total: "+tsServers.size()) ;

		// Tells the JTree that everything under root changed, so the rebuilt children are redrawn.
		treemodel.nodeStructureChanged( root ) ;
		isFirst = false ;
	}
				
	/**
	 * Builds an upward chain from a dotted string whose first token is the leaf. An optional group
	 * node "1" plus the prefix before the first digit comes next, and each later token wraps the
	 * chain as a new parent. "node12.utk.edu" gives edu, then utk, then "1node", then node12.
	 */
	private void insertNode( String Token ){
		ExplorerNode newNode = null, tempnode = null, parent = null ;

		int j = 0, i = 0 ;
		String dmt ;
		StringTokenizer st = new StringTokenizer(Token, ".") ;
		String leaf = new String(st.nextToken()) ;
		newNode = new ExplorerNode( leaf ) ;              //LeafNode
		tempnode = newNode ;
        dmtNodeTable.put(Token, newNode) ;
    
	    // Position of the first digit in the leaf token
	    j = -1 ;
	    for(int k = 0; k < 10; k ++){
			// Each digit's first index is checked, and j keeps the smallest, so "node12" gives j =
			// 4.
			i = leaf.indexOf(String.valueOf(k)) ;
			if(i > -1 && ((j > -1 && i < j) || (j == -1))) {
		    	j = i ;
			}
	    }

	    if(j != -1) {
			newNode = new ExplorerNode( "1"+leaf.substring(0, j)) ;
			newNode.add(tempnode) ;
			tempnode = newNode ;
	    }

	    if(tempnode == null)
			tempnode = newNode ;
	
	    while(st.hasMoreTokens()) {
			Token = st.nextToken() ;
			newNode = new ExplorerNode( Token ) ;
			newNode.add(tempnode) ;
			tempnode = newNode ;
	    }

	    newNode = tempnode ;
	    parent = (ExplorerNode) tempnode.getFirstLeaf() ;
	    tempnode = parent ;
	    if(parent == null)
	    	parent = newNode ;

	    ExplorerNode temp2 = root ;
	    boolean isNew = true ;
	    ExplorerNode next ;

	    // Walk up from the leaf, reusing nodes already in the table
	    while( tempnode != null && (next = (ExplorerNode) tempnode.getParent()) != null ){
			dmt = next.toString() ;
			if( dmtNodeTable.containsKey(dmt) ) {
		   		if( isNew ) {
					parent = tempnode ;
				   	temp2 = (ExplorerNode)dmtNodeTable.get(dmt) ;
				   	isNew = false ;
		    	}
			} else {
		    	parent = next ;
		    	dmtNodeTable.put( dmt, parent ) ;
		    	temp2 = root ;
		    	isNew = true ;
			}
			tempnode = next ;
	    }
	    temp2.add(parent) ;
    }              

	/**
	 * Returns the change in the selected-leaf count. A leaf whose flag differs from selected gives
	 * +1 or -1 and takes the new flag. Selecting a cluster of three unselected leaves returns 3.
	 */
	private int selectNodes(ExplorerNode path, TreePath[] selection, boolean selected, boolean newonly) {
		int count = 0 ;
		boolean isselected = false ;

		if( (selected && newonly) )
			return count ;

		if( !path.isLeaf() ) {
			for( Enumeration e = path.children() ; e.hasMoreElements(); ) {
				ExplorerNode temp = (ExplorerNode)e.nextElement() ;
				// Children that are selected nodes themselves are skipped; their own path counts
				// them.
				if(selection != null)
					for(int i=0 ; i<selection.length ; i++) {
						isselected = temp == selection[i].getLastPathComponent() ;
						if(isselected)
							break ;
					}

				// Children listed in selection are not recursed into, since their own event path
				// counts them. A skipped subtree gives 0, or minus its leaf count when deselecting
				// with no selection given.
				count += ( !isselected && !newonly ) ? selectNodes( temp, selection, selected, newonly ) :
								   ( selected || newonly || selection != null ) ? 0 : 
									(-1)*temp.getLeafCount() ;
				isselected = false ;
			}
			return count ;
		} 
		else {
			String name = path.getName() ;
			if(name != null) {
				ServerNode servernode = (ServerNode)NODETABLE.get(name) ;
				if(servernode != null && servernode.getSelected() != selected && !newonly ) {
					count = servernode.getSelected() ? (-1) : (1);
					servernode.setOpacity( 1.f );
		    		servernode.setSelected(selected) ;
				}
			}
		}
		return count ;
	}

	/**
	 * For each changed path, currentitem marks that a selected proper ancestor already covers it,
	 * and newitems marks that it contains other selected paths, which are passed down so they are
	 * skipped.
	 */
	public void valueChanged( TreeSelectionEvent event ) {
		String toDisplay = "" ;
		TreePath[] paths = event.getPaths() ;
		TreePath[] allselected = tree.getSelectionPaths() ;

		boolean multiple = tree.getSelectionCount() > 1 ;
		boolean newitems = false, currentitem = false ;

		boolean anySelected = allselected != null && allselected.length > 0 ;

		for( int j = 0; j < paths.length ; j++) {
			ExplorerNode path = (ExplorerNode) paths[j].getLastPathComponent() ;	      
			boolean pathSelected = tree.isPathSelected(paths[j]) ;

			if( allselected != null )
				for(int i=0 ; i<allselected.length ; i++) {
					currentitem = currentitem ||  allselected[i].isDescendant(paths[j]) && !(allselected[i].equals(paths[j])) ;
					newitems = newitems || paths[j].isDescendant(allselected[i]) && !(paths[j].equals(allselected[i])) ;	
				}

			iTotalSelected += selectNodes( path, newitems ? allselected : null, pathSelected, currentitem ) ;

			if( pathSelected ) {
				toDisplay = path.toString() + ": " ;
			}

			newitems = false ;
			currentitem = false ;
		}

		// Several selections show "Multiple: n", one shows its node label and the count, and none
		// shows the server total.
		toDisplay = anySelected ? (  multiple ? "Multiple: " + iTotalSelected :
									 ( allselected!= null ? ((ExplorerNode) allselected[0].getLastPathComponent()).toString()+": "+iTotalSelected : toDisplay+iTotalSelected 
									 ) 
							  ) : "Total: " + tsServers.size() ;

		if( !anySelected )
			iTotalSelected = 0 ;

		currentSelectionField.setText( toDisplay );

		// While anything is selected, unselected servers are dimmed to half opacity; otherwise all
		// return to full.
		for( Enumeration e = NODETABLE.elements() ; e.hasMoreElements() ; ) {
			ServerNode server = (ServerNode)e.nextElement() ;
			server.setOpacity( (anySelected && !server.getSelected()) ? .5f : 1.f ) ;
		}
	}

	// Expand straight through chains of single non-leaf children
	public void treeWillExpand( TreeExpansionEvent event ) throws ExpandVetoException {

		// The event's own path still expands afterwards, because nothing is vetoed.
		if( !Expanding ) {
			Expanding = true ;
			ExplorerNode expand = (ExplorerNode) event.getPath().getLastPathComponent() ;
			while( expand.getChildCount() == 1 && !((ExplorerNode) expand.getFirstChild()).isLeaf())
				expand = (ExplorerNode)expand.getFirstChild() ;
			
			tree.expandPath( new TreePath( expand.getPath()));
			Expanding = false ;
		}
	}

	public void treeWillCollapse( TreeExpansionEvent event ) {}

	public void updateTree( ServerNode server ){
		updateTree( server, true ) ;
	}

	/**
	 * Adding rebuilds the whole tree. Removing detaches only the leaf stored under the server
	 * name, so group nodes above it stay even when left empty.
	 */
	public void updateTree( ServerNode server, boolean isAdding ){ 
		if(isAdding){
		    AddNode(server) ;
		    MakeTree() ;
		} 
		else {
		    String name = server.getName() ;
			if(tsServers.remove(server)) {
				treemodel.removeNodeFromParent((ExplorerNode)dmtNodeTable.get(name));
		    	dmtNodeTable.remove( name ) ;
	    		NODETABLE.remove(name) ;
			}
		}
    
		// Keeps the root's children visible after every update.
		if( !tree.isExpanded( 0 ))
			tree.expandRow( 0 ) ;
	}
}
