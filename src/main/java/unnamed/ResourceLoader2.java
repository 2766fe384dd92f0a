package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a count-prefixed set of animation records, each with a type, model, sprite sheets and a
 * byte blob.
 */
public final class ResourceLoader2 {
	
	public byte[] types;
	public AnimModel[] records;
	public byte[][] blobs;
	
	public final void readFrom(DataInputStream stream) throws IOException {
		DataInputStream dataInputStream = stream;
		ResourceLoader2 resLoader = this;
		byte nums=dataInputStream.readByte();
		if(nums != 0) {
			resLoader.types=new byte[nums];
			resLoader.records=new AnimModel[nums];
			resLoader.blobs=new byte[nums][];
			
			for(int i=0;i<nums;i++) {
				resLoader.types[i]=dataInputStream.readByte();
				// A negative type marks an entry with no model data; 100 is added and nothing else
				// is read for it.
				if (resLoader.types[i]<0){
					resLoader.types[i] +=100;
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
				resLoader.records[i]=model;
			    DataInputStream blobStream = dataInputStream;
			    // Blob length is one unsigned byte, 0 to 255.
			    resLoader.blobs[i]=new byte[blobStream.readByte() & 255];
			    blobStream.read(resLoader.blobs[i]);
			}
		}
	}
}
