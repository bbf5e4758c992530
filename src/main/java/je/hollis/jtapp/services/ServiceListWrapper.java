/*
 * Keeps an ordered list of ServiceWrapper entries and turns it into lists or arrays of their
 * external or internal ids, in the same order. setList can swap out the whole list.
 */
package je.hollis.jtapp.services;

import java.util.ArrayList;
import java.util.List;

// A container for a ServiceWrapper list.
public class ServiceListWrapper{
    protected List<ServiceWrapper> list = new ArrayList<ServiceWrapper>();

    public ServiceListWrapper(){
        // The constructor replaces the list the field initializer made, so each wrapper starts
        // empty.
        list = new ArrayList<ServiceWrapper>();
    }
    public void add(ServiceWrapper sw){
        list.add(sw);
    }
    public void add(Integer i, String s,String t){
        ServiceWrapper sw = new ServiceWrapper(i, s, t);
        add(sw);
    }
    public ServiceWrapper get(Integer i) throws ArrayIndexOutOfBoundsException {
        // An index at or past the size throws ArrayIndexOutOfBoundsException; a negative index
        // falls through to list.get, which throws IndexOutOfBoundsException.
        if(i>=list.size()){
            throw new ArrayIndexOutOfBoundsException();
        }
        return list.get(i);
    }

    public List<ServiceWrapper> getList() {        return list;    }

    /**
     * The given list is kept as is, not copied, so a later change through either reference shows
     * in both.
     */
    public void setList(List<ServiceWrapper> list) {  this.list = list;  }

    public List<String> getExternalIdList(){
        List<String> returnList= new ArrayList<>();
        for(ServiceWrapper sw:list){
            returnList.add(sw.getExternalid());
        }
        return returnList;

    }
    public String[] getExternalIdArray(){
        // Passing an empty array lets toArray allocate one of the right size; three entries give a
        // three-element array.
        return getExternalIdList().toArray(new String[0]);
    }
    public List<String> getInternalIdList(){
        List<String> returnList = new ArrayList<>();
        for(ServiceWrapper sw:list){
            returnList.add(sw.getInternalid());
        }
        return returnList;
    }
    public String[] getInternalIdArray(){
        return getInternalIdList().toArray(new String[0]);
    }
}
