package shared;

import ij.ImagePlus;
import ij.gui.Roi;

import java.util.ArrayList;
import java.util.List;

/**
 * Class modeling a GUVSet.
 * 
 * GUVSet was designed to store the values of GUVs that belong together for some reason 
 * - for example, because they belong to the same frame or image slice.
 * 
 * It provides features to calculate means and SDs of GUVs.
 *
 */
public class GUVSet {
	/**
	 * frame and slice are fixed once the set is built. mean and sd hold one slot per channel,
	 * indexed from 0.
	 */
	public final int frame, slice;
	public Roi all;
	public double[] mean, sd;
	private int controlIndex, nextID;
	private final ArrayList<GUV> guvs;

	/**
	 * Constructs a new GUVSet for a given frame and z-slice.
	 * @param frame The frame.
	 * @param slice The z-slice.
	 * @param nChannels The number of channels to measure.
	 */
	public GUVSet(int frame, int slice, int nChannels){
		this.frame = frame;
		this.slice = slice;
		this.guvs = new ArrayList<>();
		this.mean = new double[nChannels];
		this.sd = new double[nChannels];
		this.controlIndex = -1;
		this.nextID = 1;
	}
	
	/**
	 * Constructs a new GUVSet.
	 * @param frame The stack position's time point.
	 * @param slice The stack position's z-slice.
	 * @param nChannels The number of channels to measure.
	 * @param all A Roi describing the GUVSet's stack position.
	 */
	public GUVSet(int frame, int slice, int nChannels, Roi all){
		this(frame, slice, nChannels);
		this.all = all;
	}
	
	/**
	 * Adds a GUV to the set.
	 * @param guv The GUV to add.
	 */
	public void add(GUV guv){
		this.guvs.add(guv);
		// If several added GUVs are flagged as control, the index points at the last one added.
		// The earlier ones keep their own flag.
		if(guv.isControl())
			this.controlIndex = this.guvs.size()-1;
		// nextID stays one above the highest ID seen in any order. For example, adding IDs 3 then
		// 1 leaves nextID at 4.
		if(guv.id>=this.nextID)
			this.nextID = guv.id + 1;
	}
	
	/**
	 * Calculates the mean value and the standard deviation for all channels.
	 */
	public void calculateAll(){
		for(int i=0; i<this.mean.length; i++)
			calculate(i);
	}
	
	/**
	 * Calculates the mean value and the standard deviation of a specific channel.
	 * @param channel The channel.
	 */
	public void calculate(int channel){
		double sum = 0;
		int n = 0;
		for(GUV guv: this.guvs){
			// Only used, non-control GUVs enter the statistics, so the control never affects mean
			// or SD.
			if(guv.isUsed() && !guv.isControl()){
				sum += guv.mean[channel];
				n++;
			}
		}
		// With no contributing GUVs both values become 0 rather than dividing by zero.
		if(n == 0) {
			this.mean[channel] = 0;
			this.sd[channel] = 0;
		}
		else if(n == 1) {
			this.mean[channel] = sum/n;
			this.sd[channel] = 0;
		}
		else{
			this.mean[channel] = sum/n;
			double sumOfSquares = 0;
			for(GUV guv: this.guvs) {
				if(guv.isUsed() && !guv.isControl())
					sumOfSquares += Math.pow(guv.mean[channel] - this.mean[channel], 2);
			}
			// Sample SD with an n-1 divisor, reached only for n of 2 or more. For example, means 2
			// and 4 give mean 3, sum of squares 2, and SD √2 ≈ 1.41.
			double variance = sumOfSquares/(n-1);
			this.sd[channel] = Math.sqrt(variance);
		}
	}
	
	/**
	 * Removes and un-registers all GUVs from the set.
	 */
	public void clear() {
		// nextID is not reset, so IDs handed out after clearing keep counting upward.
		this.guvs.clear();
		this.controlIndex = -1;
		for(int i=0; i<this.mean.length; i++) {
			this.mean[i] = 0; 
			this.sd[i] = 0;
		}
	}
	
	/**
	 * Gets the number of GUVs in this set.
	 * @return The number of GUVs.
	 */
	public int count(){
		return this.guvs.size();
	}
	
	/**
	 * Removes the GUV at the given index and updates the control index accordingly.
	 * @param index The index of the GUV to remove.
	 * @return The removed GUV.
	 */
	public GUV delete(int index){
		// The control index is adjusted before removal. For example, with the control at 3,
		// deleting index 1 moves it to 2. Deleting the control itself unsets it.
		if (index == this.controlIndex) 
			this.controlIndex = -1;
		else if(index >= 0 && index < this.controlIndex)
			this.controlIndex--;
		return this.guvs.remove(index);
	}
	
	/**
	 * Gets a GUV by its index.
	 * @param index The index of the GUV to get.
	 * @return The GUV at the given index.
	 */
	public GUV get(int index){
		return this.guvs.get(index);
	}
	
	/**
	 * Gets the GUV marked as control or null, if none is marked as such.
	 * @return The GUV marked as control or null, if none is marked as such.
	 */
	public GUV getControl(){
		if(this.controlIndex == -1) 
			return null;
		else 
			return this.guvs.get(this.controlIndex);
	}
	
	/**
	 * Gets the index of the control in this set.
	 * @return The index of the control in this set, or -1 if no control index is set.
	 */
	public int getControlIndex(){
		return this.controlIndex;
	}
	
	/**
	 * Gets a list of all GUVs in this set.
	 * @return The GUVs in this set.
	 */
	public List<GUV> getAll(){
		// Returns the internal list itself. Adding or removing through it skips the controlIndex
		// and nextID bookkeeping.
		return this.guvs;
	}
	
	/**
	 * Gets the next available ID.
	 * @return The next available ID.
	 */
	public int getNextID() {
		return this.nextID;
	}
	
	/**
	 * Measures all GUVs in this set for the current channel of an ImagePlus
	 * and recalculates mean and SD for that channel.
	 * @param imp An ImagePlus object.
	 */
	public void measure(ImagePlus imp){
		for (GUV guv : this.guvs)
			guv.measure(imp);
		// ImagePlus channels count from 1, while mean and sd count from 0.
		calculate(imp.getChannel()-1);
	}

	
	/**
	 * Measures all GUVs in this set for all channels of an ImagePlus.
	 * See measure(ImagePlus imp).
	 * @param imp An ImagePlus object.
	 */
	public void measureAllChannels(ImagePlus imp){
		// The caller's current channel is remembered and restored after looping over all channels.
		int channel = imp.getC();
		for(int i=1; i<=imp.getNChannels(); i++){
			imp.setC(i);
			measure(imp);
		}
		imp.setC(channel);
	}
	
	/**
	 * Marks the GUV at index as 'control' and unmarks all other GUV in this set.
	 * @param index The index of the GUV to set as 'control'.
	 */
	public void setAsControl(int index){
		if(this.controlIndex > -1 && this.controlIndex < this.guvs.size())
			this.guvs.get(this.controlIndex).setAsControl(false);
		
		if(index < this.guvs.size() && index > -1)
			this.guvs.get(index).setAsControl(true);
		// Passing -1 unmarks the old control and leaves the set without one.
		this.controlIndex = index;
	}
}
