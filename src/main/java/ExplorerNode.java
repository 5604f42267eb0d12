import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the explorer tree: shows its label and carries the path key it is filed under in
 * Explore (the full server name on a leaf).
 */
public class ExplorerNode extends DefaultMutableTreeNode {

	private String name;

	public ExplorerNode(String label) {
		super(label);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
