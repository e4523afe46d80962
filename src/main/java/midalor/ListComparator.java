/*
 * Orders ArrayLists of Double entries by the value at one fixed index, larger values first, so
 * sorting rows with this comparator puts the row with the highest value at that index at the
 * front.
 */
package midalor;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Compares ArrayLists of Double values by the element at the same index,
 * giving a descending order
 */
public class ListComparator implements Comparator{

     /* specifies the index of the element to be compared,
     * set through the constructor
     */
    public int index;

   /**
    * Constructor that makes a comparator which compares the elements at the specified index
    * @param i index of the elements to be compared
    */
    public ListComparator(int i){
        index = i;

   }

    /**
     * Compare two lists by their element at the given index
     * @param o1 first list
     * @param o2 second list
     * @return -1 if the first value is greater, 1 if it is smaller, 0 if they are equal
     */
    public int compare(Object o1, Object o2) {
        int result = 0;
        ArrayList a1 = (ArrayList)o1;
        ArrayList a2 = (ArrayList)o2;
        // Both lists must hold a Double at index, or the get or cast throws; NaN is neither
        // greater nor smaller than anything, so it ties and yields 0.
        double d1 = (Double)a1.get(index);
        double d2 = (Double)a2.get(index);
        /*
         result equals -1 if d1>d2 - this is for a descending order
         result equals 1 if d1<d2 - this is for a descending order
         equal values give 0
         */
        if(d1>d2)
            result = -1;
        else if(d1<d2)
            result = 1;
        else
            result = 0;

        return result;

   }




}
