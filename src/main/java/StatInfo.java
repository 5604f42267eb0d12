import java.util.Hashtable;

/**
 * data1 and data2 are running sums. data3 is the count of distinct strings seen, stored as
 * dataList keys.
 */
class StatInfo{
    String name;
    int data1;
    long data2;
    int data3;
    Hashtable dataList;
    
    StatInfo(String name, int data1, long data2, String data3){
		this.name = name;
		this.data1 = data1;
		this.data2 = data2;
		dataList = new Hashtable();
		dataList.put(data3, "");
		this.data3 = dataList.size();
    }
    public void addInfo( int dat1, long dat2, String dat3 ){
	    this.data1 += dat1;
		this.data2 += dat2;
		dataList.put(dat3, ""); 
		data3 = dataList.size();
    }

	
}
