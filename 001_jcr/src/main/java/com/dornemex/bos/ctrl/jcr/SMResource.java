/*
 * Wraps one JCR node as a file or folder resource of an Explorer, hiding the repository namespace:
 * names and paths leave through NamespaceUtil.cut and PathUtil.cutNamespace, and keys and names
 * enter through NamespaceUtil.tie. setProperty, rename and moveTo each finish with
 * updateLastModified, which stamps the node and calls the explorer's innerSave. Rename, copy and
 * move run on the workspace and then look the node up again by path from the explorer's root.
 * After delete the wrapped node is dropped, so later calls that go through getNode fail.
 */
package com.dornemex.bos.ctrl.jcr;

import com.dornemex.bos.ctrl.jcr.exception.SMException;
import com.dornemex.bos.ctrl.jcr.exception.SMExistException;
import com.dornemex.bos.ctrl.jcr.exception.SMNameValidException;
import com.dornemex.bos.ctrl.jcr.exception.SMRuntimeException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

public abstract class SMResource {
	public static final int ResType_Folder = 1;
	public static final int ResType_File = 16;
    public static final String Attr_Content ="content";
    public static final String Attr_Created="created";
    public static final String Attr_LastModified="lastModified";
	
	protected Explorer _explorer;
	/**
	 * Set to null by delete, and replaced after rename and moveTo because the item then lives at a
	 * new path.
	 */
	private Node _node;
	
	protected SMResource(Explorer explorer , Node node ) {
		_explorer = explorer;
		_node = node ;
	}
	
	protected Node getNode() {
		// Guards every operation that goes through getNode against a resource already deleted
		// through this wrapper.
		if ( _node == null ) throw new SMRuntimeException("This resource has been deleted.");
		return _node;
	}


	public Explorer getExplorer() {
		return _explorer;
	}
	public String getName() throws SMException {
			try {
				return NamespaceUtil.cut( getNode().getName() );
			} catch (RepositoryException e) {
				throw SMException.makeException(e);
			}
	}
	
	public String getPath() throws SMException {
			try {
				return PathUtil.cutNamespace( getNode().getPath() );
			} catch (RepositoryException e) {
				throw SMException.makeException(e);
			}
	}
	
	
	public  boolean isFile(){
		// Subclasses are expected to override this; the base version always throws.
		throw new SMRuntimeException("子类实现");
	}
	
	public boolean isRoot() throws SMException{
		try {
			// Only the repository root has depth 0.
			return _node.getDepth()==0;
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	//////////////////////////////////////Properties//////////////////////////////////
	
	/**
	 * 获取属性
	 * @return Map<String,String>
	 */
	public Map getProperties()throws SMException{
		Map map = new HashMap();
		try {
		
			//只取 ctrl 命名空间下的属性，内建属性再由 isBuiltInKey 排除
			PropertyIterator proIt = getNode().getProperties("ctrl:*");
			while(proIt.hasNext()){
				Property property = proIt.nextProperty();
				String key = NamespaceUtil.cut(property.getName());
				// Built-in keys are filtered ignoring case, so created, lastModified and content
				// never appear in the returned map.
				if ( !isBuiltInKey(key) ) {
					map.put(key, property.getString());
				}
				
			}
			
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		return map;
	}
	
	/**
	 * 获取属性
	 * @param key
	 * @return
	 * @throws SMException 
	 */
	public String getProperty(String key) throws SMException{
        String tiedKey = NamespaceUtil.tie(key);
		try {
			Property property = getNode().getProperty(tiedKey);
			if ( property == null ) return null;
			return property.getString();
		} catch ( PathNotFoundException ex ) {
			// A missing property is reported as SMExistException rather than as a null result.
			throw new SMExistException("Property '"+key+"' not exist.");
		}catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	/**
	 * 设置属性
	 * @param key 属性名称
	 * @param value 属性值
	 * @throws SMException 
	 */
	public  void setProperty(String key , String value) throws SMException{
		// Built-in keys cannot be written here; lastModified is kept by updateLastModified
		// instead.
		if ( isBuiltInKey(key) ) 
			throw new SMException(key+" is a built-in property key.");
		
        String tiedKey = NamespaceUtil.tie(key);
		
		try {
			// An existing property is updated in place; otherwise a new string property is
			// created.
			if( getNode().hasProperty( tiedKey ) ){
				getNode().getProperty( tiedKey ).setValue( value );
			}else{
				getNode().setProperty( tiedKey , value  );
			}
			// Each successful write also restamps lastModified and triggers the explorer's save.
			updateLastModified();
			
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	protected boolean isBuiltInKey(String key){
		// Same names as the Attr_ constants, matched ignoring case, so a key such as 'Content' is
		// also refused by setProperty.
		return "created".equalsIgnoreCase(key) || "lastModified".equalsIgnoreCase(key) || "content".equalsIgnoreCase(key);
	}
    
	///////////////////////////////////datetime property///////////////////////////////////
	/**
	 * 获取时间
	 * @return
	 */
	public Calendar getCreated() throws SMException{
		try {
			return getNode().getProperty( NamespaceUtil.Created ).getDate();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
    
	public Calendar getLastModified() throws SMException{
		try {
			return getNode().getProperty( NamespaceUtil.LastModified ).getDate();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	protected void updateLastModified() throws SMException{
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date(System.currentTimeMillis()) );
		
		try {
			getNode().setProperty(NamespaceUtil.LastModified, currentTime);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		
		// This call is what makes setProperty, rename and moveTo take effect without a separate
		// save by the caller.
		_explorer.innerSave();
		
		
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	public SMFolder getParent() throws SMException{
		Node pn;
		try {
			pn = getNode().getParent();
		} catch (ItemNotFoundException e) { //if this node is root or system node
			return null;
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		// The parent is cast to SMFolder, so wrapResource has to return a folder for any parent
		// node.
		return (SMFolder)_explorer.wrapResource(pn,false);
	}
	
	public void delete() throws SMException{
		// The root check comes first, so the repository root is never removed through this method.
		if ( isRoot() ) throw new SMRuntimeException("Cannot delete root.");
		
		innerDelete(getNode() );
		// Save before clearing the reference; once _node is null, getNode throws for this wrapper.
		_explorer.innerSave();
		_node = null;
	}
	
	static void innerDelete(Node node) throws SMException{
		try {
			node.remove();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	public void rename(String newName) throws SMException{
		try {
		    // The name is checked before any path is built, so an invalid name leaves the node
		    // untouched.
		    if ( !PathUtil.isNameValid(newName) ) {
		      throw new SMNameValidException(newName);
		      }
			String tiedName = NamespaceUtil.tie(newName);
			String tiedPath = getNode().getPath();
			String absTiedNewPath = PathUtil.makeSiblingPath(tiedPath, tiedName);
			// Drops the leading slash, e.g. '/a/b' becomes 'a/b', because hasNode and getNode on
			// the root node take relative paths.
			String tiedNewPath = absTiedNewPath.substring(1);
			// An existing sibling with the new name raises SMExistException instead of creating a
			// same-name sibling.
			if ( getExplorer().getRoot().hasNode(tiedNewPath) )
				throw new SMExistException(newName+" exist.");
			// Workspace.move takes absolute paths and changes the workspace directly rather than
			// the session's pending changes.
			getExplorer().getSession().getWorkspace().move(tiedPath , absTiedNewPath);
			
			// Look the node up again so this wrapper follows the item to its new path.
			_node = getExplorer().getRoot().getNode(tiedNewPath);
			
			updateLastModified();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	public SMResource copyTo(SMFolder dest) throws SMException{
		try {
			String srcAbsTiedPath = getNode().getPath();
			// The destination keeps this node's namespaced name under the node path of dest.
			String desAbsTiedPath = PathUtil.makeChildPath(dest.getNode().getPath() , getNode().getName());
			if ( getExplorer().getRoot().hasNode( desAbsTiedPath.substring(1)) ) {
				throw new SMExistException( PathUtil.cutNamespace(desAbsTiedPath)+" exist.");
			}
			
			// Unlike moveTo, copying does not restamp lastModified on either node.
			getExplorer().getSession().getWorkspace().copy(srcAbsTiedPath , desAbsTiedPath);
			Node node = getExplorer().getRoot().getNode( desAbsTiedPath.substring(1));
			// Returns a new wrapper for the copy; this wrapper still refers to the source node.
			return _explorer.wrapResource(node);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
	public void moveTo(SMFolder dest) throws SMException{
		try {
			String srcAbsTiedPath = getNode().getPath();
			String desAbsTiedPath = PathUtil.makeChildPath(dest.getNode().getPath() , getNode().getName());
			if ( getExplorer().getRoot().hasNode( desAbsTiedPath.substring(1)) ) {
				throw new SMExistException( PathUtil.cutNamespace(desAbsTiedPath)+" exist.");
			}
			
			getExplorer().getSession().getWorkspace().move(srcAbsTiedPath , desAbsTiedPath);
			// This wrapper now follows the moved node, and only then is its lastModified
			// restamped.
			_node = getExplorer().getRoot().getNode( desAbsTiedPath.substring(1));
			updateLastModified();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}
	
    public String toString() {
		try {
			return getPath();
		} catch (SMException e) {
			// Falls back to the default Object form when the path cannot be read.
			return super.toString();
		}
    }  

}
