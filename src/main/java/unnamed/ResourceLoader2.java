/*
 * Reads a count byte, then per entry a type byte and, for non-negative types, an AnimModel with
 * sheets and a byte blob, into parallel arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader2 {
	
	public byte[] types;
	public AnimModel[] records;
	public byte[][] blobs;
	
	public final void readFrom(DataInputStream dataInputStream) throws IOException {
		byte nums=dataInputStream.readByte();
		if(nums != 0) {
			this.types=new byte[nums];
			this.records=new AnimModel[nums];
			this.blobs=new byte[nums][];
			
			for(int i=0;i<nums;i++) {
				this.types[i]=dataInputStream.readByte();
				// A negative type gains 100 and reads nothing more (-3 becomes 97), leaving that
				// record and blob null.
				if (this.types[i]<0){
					this.types[i] +=100;
					continue;
				}
				//读取模型文件
				AnimModel model=new AnimModel();
				final String xx = "E";
				model.readModel(xx, dataInputStream);
				//读取贴图
				int len=model.images.length;
				for (int k=0;k<len;++k){
					SpriteSheet sheet=new SpriteSheet();
					sheet.load(dataInputStream);
					model.images[k]=sheet;
				}
				model.linkBones();
				this.records[i]=model;
			    // The length is an unsigned byte, 0 to 255.
			    this.blobs[i]=new byte[dataInputStream.readByte() & 255];
			    dataInputStream.read(this.blobs[i]);
			}
		}
	}
}
