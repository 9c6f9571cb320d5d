/*
 * Builds one user's targeting profile from a JSON object of interest data and packs it into a
 * 66-byte or longer record. The constructor reads consumption, area and a comma-separated interest
 * list, fixes gender at 0 and algorithm at 1, and leaves age at 0. encodeBytes writes the six
 * one-byte header fields followed by four bytes per interest, and toString renders the same fields
 * for logging.
 */
package cn.melneria.aos;

import com.alibaba.fastjson.JSONObject;

public class AutoUserMc {
	private static final long serialVersionUID = 1L;
    String userId;
    byte gender;// 性别
    byte age;   // 年龄
    byte consumption; //消费水平:1-低收入|2-中低收入|3-中等收入|4-中高收入|5-高收入
    int area;// 地区编码
    byte algorithm; //算法
    long[] inters;

    public AutoUserMc(JSONObject userInterestJsonobject, String userId) {
    	this.setGender((byte) 0);//性别
        // decodeBinary turns the consumption string into a bit mask, so "13" becomes 0x1|0x4 = 5.
        this.setConsumption(decodeBinary(userInterestJsonobject.getString("consumption")));//消费
        String area = userInterestJsonobject.getString("area");//地域
        // A missing or empty area leaves area at 0; any other text must parse as an int or
        // Integer.valueOf throws NumberFormatException.
        if(null != area && !"".equals(area)){
        	this.setArea(Integer.valueOf(area));
        }
        
        this.setAlgorithm((byte)1);

        // Each comma-separated token must parse as a long, so "12,34" gives {12, 34}; an empty
        // interests string yields one empty token and Long.valueOf throws.
        String[] interestItems = userInterestJsonobject.getString("interests").split(",");
        long[] inters = new long[interestItems.length];
        for (int i = 0; i < interestItems.length; i++) {
        	inters[i] = Long.parseLong(interestItems[i]);
		}
        // setUserId replaces inters with a zeroed array, so it has to run before setInters or the
        // parsed values would be lost.
        this.setUserId(userId, interestItems.length);
        this.setInters(inters);
    }
    
    public void setUserId(String userId, int len) {
    	this.userId = userId;
    	inters = new long[len];
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }
    public void setAge(byte age) {
        this.age = age;
    }
    public void setConsumption(byte consumption) {
        this.consumption = consumption;
    }
    public void setArea(int area) {
        this.area = area;
    }
    public void setAlgorithm(byte algorithm) {
        this.algorithm = algorithm;
    }
    public void setInters(long[] inters) {
        this.inters = inters;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("User{");
        result.append("userId=");       result.append(userId);      result.append("; ");
        result.append("gender=");       result.append(gender);      result.append("; ");
        result.append("age=");          result.append(age);         result.append("; ");
        result.append("consumption=");  result.append(consumption); result.append("; ");
        result.append("area=");         result.append(area);        result.append("; ");
        result.append("algorithm=");    result.append(algorithm);   result.append("; ");
        for(int i=0; i<inters.length; i++){
	        result.append("i").append(i).append("=");
	        result.append(inters[i]);
	        result.append("; ");
        }
        result.append('}');

        return result.toString();
    }
    
    public byte[] encodeBytes(){
        // 66 bytes is 6 header bytes plus 15 interests of 4 bytes each; with fewer entries the tail
        // stays zero, and each entry past the fifteenth adds 4 bytes that decodeBytes reads on.
        byte[] result = new byte[Math.max(66, 6 + inters.length * 4)];//6字节头 + 每个兴趣4字节
        result[0] = gender;
        result[1] = age;
        result[2] = consumption;
        // Area is stored big-endian in two bytes and keeps only its low 16 bits, so 4401 (0x1131)
        // becomes 0x11, 0x31.
        result[3] = (byte)(area>>8);
        result[4] = (byte)(area);
        result[5] = algorithm;

        for(int i=0; i<inters.length; i++){
            // Each interest keeps only its low 32 bits, written high byte first.
            result[6+i*4] = (byte)((inters[i])>>24);
            result[7+i*4] = (byte)((inters[i])>>16);
            result[8+i*4] = (byte)((inters[i])>>8);
            result[9+i*4] = (byte)(inters[i]);
        }
        return result;
    }
    
    /**
     * 将数字字符转为位标记的byte
     * 1: 0001
     * 2: 0010
     * 3: 0100
     * 4: 1000
     * 5: 10000
     * @param s 由数字字符组成的字符串
     * @return 各位标记合并后的byte
     */
    public static byte decodeBinary(String s) {
		// Each digit 1 to 5 sets bit (digit - 1); repeated digits change nothing and other
		// characters are ignored, so "135x" gives 0x1|0x4|0x10 = 0x15. s must not be null because
		// its length is read.
		int result = 0;

		int len = s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '1':
				result |= 0x1;
				break;
			case '2':
				result |= 0x2;
				break;
			case '3':
				result |= 0x4;
				break;
			case '4':
				result |= 0x8;
				break;
			case '5':
				result |= 0x10;
				break;
			default:
				break;
			}
		}

		return (byte) result;

	}

}
