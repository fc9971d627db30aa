package com.calrerio.smart_analysis.utils;

import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set of block fragments where add, contains and remove compare getBlockId() rather than object
 * identity. It is backed by a concurrent set, so iterating it while it changes does not throw.
 */
public class ComposerBlocksList implements Iterable<ExperimentBlockFragment> {

    Set fragments = Collections.newSetFromMap(new ConcurrentHashMap<ExperimentBlockFragment, Boolean>());

    /**
     * If not present, adds a {@link ExperimentBlockFragment} to the
     * collection only if it is not
     * already present into the collection.
     *
     * @param fragment whose presence in the collection is to be ensured
     * @return {@code true} if this collection changed as a
     *         result of this call
     */
    public boolean add(ExperimentBlockFragment fragment){

        //do nothing if the element to insert already exists
        return !contains(fragment) && fragments.add(fragment);

    }

    /**
     * Adds all the {@link ExperimentBlockFragment}s belonging to the passed collection
     * that are not already present in the underlying set.
     *
     * @param experimentBlockList in whose ExperimentBlockFragments presence in the collection is to be ensured
     * @return {@code true} if this collection changed as a
     *         result of this call
     */
    public boolean addAll(Collection<ExperimentBlockFragment> experimentBlockList) {

        // Once true, the flag stays true. An empty argument returns false.
        boolean hasBeenAdded = false;
        for (ExperimentBlockFragment eb : experimentBlockList) {

            if (add(eb) || hasBeenAdded) {
                hasBeenAdded = true;
            }

        }
        return hasBeenAdded;
    }

    /**
     * Returns {@code true} if this collection contains the specified {@link ExperimentBlockFragment}
     * element.  More formally, returns {@code true} if and only if this
     * collection contains at least one {@link ExperimentBlockFragment} that
     * represents the same composer block as the passed {@link ExperimentBlockFragment}
     *
     * @param fragment {@link ExperimentBlockFragment} whose presence in this collection is to be tested
     * @return {@code true} if this collection contains the specified
     *         {@link ExperimentBlockFragment} element
     */
    public boolean contains(ExperimentBlockFragment fragment){

        // Linear scan, one pass per call. A null argument, or a stored fragment whose block id is
        // null, throws NullPointerException.
        for(Object eb : fragments){
            //check if the element is the same or not, the block id uniquely identifies the experiment item
            if(((ExperimentBlockFragment)eb).getBlockId().equals(fragment.getBlockId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live backing set, not a copy, so changes made through it skip the block-id
     * checks above.
     */
    public Set<ExperimentBlockFragment> getComposerBlocks() {
        return fragments;
    }

    public boolean isEmpty(){
        return fragments.isEmpty();
    }

    /**
     * Returns an iterator over the elements in this collection. There are no
     * guarantees concerning the order in which the elements are returned.
     *
     * @return an {@code Iterator} over the elements in this collection
     */
    @Override
    public Iterator<ExperimentBlockFragment> iterator() {
        // The iterator is weakly consistent and never throws ConcurrentModificationException. It
        // may or may not show changes made during the loop.
        return fragments.iterator();
    }

    /**
     * Removes the specified {@link ExperimentBlockFragment} element.  More
     * formally, a {@link ExperimentBlockFragment} that has the same {@code BlockId} as the passed
     * {@link ExperimentBlockFragment} is removed from the collection.
     *
     * @param fragment {@link ExperimentBlockFragment} element that has to be removed from this collection
     * @return {@code true} if this collection contains {@code fragment} element
     */
    public boolean remove(ExperimentBlockFragment fragment){

        ExperimentBlockFragment tempECB = null;    //temporary ECB is used to keep track of the element to delete and do not modify the iterator while looping

        for(Object eb : fragments){
            //check if the element is the same or not, the block id uniquely identifies the experiment item
            if(((ExperimentBlockFragment)eb).getBlockId().equals(fragment.getBlockId())){
                tempECB = (ExperimentBlockFragment)eb;  //to keep record of the item to delete prior to iterate through the collection
                break;
            }
        }

        // Removes the stored instance that matched, which can be a different object than the
        // argument. Returns false when no block id matched.
        return tempECB != null && fragments.remove(tempECB);
    }

    /**
     * Returns the number of elements in this collection.
     *
     * @return the number of elements in this collection
     */
    public int size(){

        return fragments.size();

    }

    /**
     * Modify any attribute of the {@link ExperimentBlockFragment}
     * uniquely identified by the passed {@link ExperimentBlockFragment}'s BlockId
     *
     * @return {@code true} if this collection contains the specified {@link ExperimentBlockFragment}
     *         element to edit and it has been correctly replaced
     *
     */
    public boolean update(ExperimentBlockFragment fragment) {

        // Removing first stops add from finding the old block id and keeping the old fragment. If
        // nothing was there, the fragment is still added but the call returns false. The two steps
        // are not atomic, so a concurrent reader can see the block missing in between.
        boolean removed = remove(fragment);
        boolean added = add(fragment);
        return removed && added;
    }
}
