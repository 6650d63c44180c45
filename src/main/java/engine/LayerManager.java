package engine;

/*
 * LayerManager
 * This class is responsible for the lifecycle handling (add, remove, findById, findByName,...) of Layer
 *
 * The layers are kept sorted by their z-order (id).
 * These layers can be images, text, rectangles or custom paintable objects.
 */
public class LayerManager {
	/**
	 * Array of layers.
	 * <p>Default size is 5 layers, grown by ensureCapacity when full.
	 */
	private volatile Layer[] layers;
	
	/**
	 * number of active Layers
	 */
	private volatile int count;

	/**
	 * class constructor
	 * <p>Creates an empty manager with room for 5 layers.
	 */
	public LayerManager() {
	// The array is new, so clear only resets count and disposes nothing here.
	layers = new Layer[5];
	clear();
	}

	/**
	 * addLayer
	 *
	 * Insert a layer, keeping the layers sorted by id.
	 *
	 * @param layer the layer to add
	 * @exception Exception if a layer with the same id is already present
	 */
	public synchronized void addLayer(Layer layer) throws Exception {
		boolean layerExists = false;
	  for(int i=0; i<count; i++) {
	    if(layers[i] == null) continue;
	    if(layer.getId() == layers[i].getId()) {
	      layerExists = true;
	      break;
	  }
	}
	// A duplicate id is rejected before the array is touched, so a failed add leaves the manager
	// unchanged.
	if (layerExists) {
	  throw new Exception("Add Layer Error: the Layer Index has used");
	}
	// After this, count is below layers.length, so the last slot is empty and the one-place shift
	// below loses no layer.
	ensureCapacity();
	int j;
	// Insert before the first layer with a larger id. For example, ids 1,3,7 plus 5 gives 1,3,5,7.
	for(j = 0; j < count; j++) {
			  if(layers[j] != null && layer.getId() < layers[j].getId()) {
		System.arraycopy(layers, j, layers, j+1, layers.length - (j+1));
		layers[j] = layer;
		count++;
		break;
			  }
		}
	// No larger id was found, so the layer goes at the end.
	if(j >= count) {
			  layers[count++] = layer;
		}
	}
  
	/**
	 * autoClear
	 * Removes and disposes every auto-clear layer that has no frames left.
	 */
	  public void autoClear() {
		  for(int i = 0; i < getCount() ; i++) {
		  	if(layers[i].isAutoClear() && layers[i].frames == 0) {
			  removeById(layers[i].getId(), true);
		  // Removal shifts the next layer into slot i, so i is checked again. getCount() is reread
		  // because count shrinks.
		  i--;
		  	}
		  }
		  System.gc();
	  }
	
	
	/**
	 * removeByName
	 * Remove and dispose the first layer with the given name.
	 * 
	 * @param name : Name of layer
	 * @return boolean: Return true if the layer is found
	 * Return false if the layer is not found
	 */
	
	public synchronized boolean removeByName(String name) {
		// A null name throws NullPointerException.
		for(int i= 0 ; i< count; i++){
			if(name.equals(layers[i].name)){
				removeById(layers[i].getId(), true);
				return true;
			}
		}
	return false;
	}
	
	
	/**
	 * removeById
	 * <p>This method removes the layer with the given id.
	 * 
	 * @param id layer id to be removed
	 * @param dispose if is true, the layer is disposed
	 * @return <b>true</b> if the layer has been found and removed.
	 */
	public synchronized boolean removeById(int id, boolean dispose) {
	   for(int i = 0; i< count; i++) {
			   if(layers[i].getId() == id) {
					   if(dispose) {
							   layers[i].dispose();
					   }
					   
					   /*
						* If there are still layers to the right of the one
						* that has been removed, shift them left so that
						* the list stays contiguous.
						*/
					 if (i + 1 < count) {
						  System.arraycopy(layers, i+1, layers, i, count - i - 1); 
						 }
					   // The vacated slot is nulled so that slots from count onward stay null,
					   // which addLayer's shift relies on.
					   layers[--count] = null;
					   
					   return true;
					   }
			   }
	   return false;
		}
	
	/**
	 * Clear the layer manager, disposing every layer.
	 * Invoked in the constructor.
	 */
	public void clear() {
			   count = 0;
			   for(int i = 0; i < layers.length; i++) {
					   if(layers[i] != null) {
							   layers[i].dispose();
					   }
					   layers[i] = null;
				   }
			   System.gc();
			}
	/**
	 * set the visibility by name
	 * 
	 * @return boolean: true if a layer with that name was found
	 */
	public boolean setVisibleByName(String name,boolean show,int frames) {
		for(int i = 0; i<count; i++) {
			if(name.equals(layers[i].name)) {
				layers[i].show(show,frames);
				return true;
				}
			}
			return false;
	}
	/**
	 * setVisibleById
	 * 
	 * @return boolean: true if a layer with that id was found
	 */
	public boolean setVisibleById(int id, boolean show, int frames){
		for(int i = 0; i < count; i++) {
			if(layers[i].getId() == id){
				layers[i].show(show, frames);
				return true;
				}
			}
		return false;
		}
	/**
	 * ensureCapacity
	 * Grows the layer array by 5 when it is full.
	 * 
	 * @return true if the array was grown
	 */
	private boolean ensureCapacity() {
			   // Grows in steps of 5, for example 5, then 10, then 15.
			   if(count >= layers.length) {
					   Layer[] newVec = new Layer[layers.length + 5];
					   System.arraycopy(layers, 0, newVec, 0, layers.length);
					   for(int i = layers.length; i < newVec.length; i++) {
							   newVec[i] = null;
							}
					   layers = newVec;
					   return true;
				   }
			   return false;
			}

	/**
	 * findByName
	 * Find a layer by name
	 * 
	 * @param name : Name of layer
	 * @return Layer : the layer, or null if not found
	 */
	public Layer findByName(String name) {
		for(int i = 0; i < count; i++) {
			if(name.equals(layers[i].name)) {
			  return layers[i];
			  }
		}
			return null;
	}
	/**
	 * findById
	 * Find a layer by ID, or by position in the list
	 * 
	 * @param id : the id, or the position when byId is false
	 * @param byId : true to search by id, false to use id as position
	 * @return Layer : the layer, or null if not found
	 */
	public Layer findById(int id, boolean byId) {
		if(!byId) {
			if(id >= count)
			  return null;
			  return layers[id];
			}
		else {
		  for(int i = 0; i < count; i++) {
					if(layers[i].getId() == id) {
						  return layers[i];
					}
				}
		}
		return null;
	}
	/**
	 * nextFreeId
	 * Return the id after the first run of consecutive ids
	 * 
	 * @return int : next available ID
	 */
	public int nextFreeId() {
	// Returns one past the end of the run of consecutive ids starting at the lowest. Ids 1,2,3,7
	// give 4, and ids 3,4 give 5 even though 1 is unused.
	if(count == 1)
	 return layers[0].getId()+1;
			else if(count == 0)
			  return 1;
			else {
				int i = 0;
				while(i+1 < count && (layers[i+1].getId() - layers[i].getId()) <=1) {
					i++;
				}
				return layers[i].getId()+1;
			}
	}
	/**
	 * getCount
	 * Return the layer manager count
	 * 
	 * @return int
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * showAll
	 * Show each layer for one frame
	 */
	public void showAll() {
		for(int i = 0; i < count; i++){
			// frames is set to 1, so each layer paints once, after which autoClear can drop
			// the auto-clear ones.
			layers[i].show(true,1);
		}
	}
	/**
	 * destroy
	 * Remove all layers and free the memory
	 */
	public void destroy(){
	  clear();
	  // Any later call on this manager throws NullPointerException.
	  layers = null;
	}
	/**
	 * changeZOrder
	 * Moves the layer with z-order actualId to newId and re-sorts the list.
	 * 
	 * @return true if the layer was found and newId was not in use
	 */ 
	public synchronized boolean changeZOrder(int actualId,int newId) {
		boolean isId=false;
		int pos=-1;
		for(int i=0;i<count;i++) {
			if(layers[i]!=null) {
			  // The loop stops at the first layer already using newId, which rejects the move.
			  if(newId == layers[i].zOrder) {
			    isId=true;
			    break;
		      }
			  else{
				  if(actualId==layers[i].zOrder)
				  pos=i;
			  }
		    }
		}
		if(!isId&&pos>-1) {
			findById(actualId,true).zOrder=newId;
			// Since the rest of the list is sorted, one swapping pass restores order. For example,
			// ids 1,4,6,9 with 9 changed to 3 becomes 1,3,4,6.
			if(pos>0 && layers[pos-1].zOrder>newId) {
			  /* the new z-order is lower than the left neighbour: move the layer to the left */
			  for(int i = pos; i >=1; i--) {
					   if(layers[i].zOrder<layers[i-1].zOrder) {
							  Layer temp=layers[i];
							  layers[i] = layers[i-1] ;
						      layers[i-1]= temp;
					   }
				}
				return true;
			}
			else if(pos<(count-1)&&layers[pos+1].zOrder<newId) {
				for(int i=pos;i<(count-1);i++) {
					if(layers[i].zOrder>layers[i+1].zOrder) {
							  Layer temp=layers[i+1];
							  layers[i+1]=layers[i];
							  layers[i]=temp;	
					   }
					}
				return true;
			}
			// The new id still lies between its neighbours, so no move is needed.
			return true;
		}
		return false;
	}
}
