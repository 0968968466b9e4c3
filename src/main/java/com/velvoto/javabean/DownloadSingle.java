package com.velvoto.javabean;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * The single class for all mini cartoon download
 * 
 */
public class DownloadSingle {
	/**
	 * Holds the downloads in progress and is always created empty. cartoonSingleSum holds the
	 * persisted total, loaded from file at construction.
	 */
	private CartoonSingleSum cartoonSingleNow;
	private CartoonSingleSum cartoonSingleSum;
	private static DownloadSingle uniqueInstance = null;

	private DownloadSingle() {
		Log.d("#################################", "构造方法");
		this.setCartoonSingleNow(new CartoonSingleSum());
		// Is empty if the file exists but cannot be read: deSerializeNow starts a new total then.
		this.setCartoonSingleSum(deSerializeNow());
	}

	/**
	 * Creates the instance on first call. Every later call returns that same object.
	 */
	public static DownloadSingle getUniqueInstance() {
		if (uniqueInstance == null) {
			Log.d("#################################", "由无到有");
			uniqueInstance = new DownloadSingle();
		}
		Log.d("#################################", "已经有了");
		return uniqueInstance;
	}

	public CartoonSingleSum getCartoonSingleNow() {
		return cartoonSingleNow;
	}

	public void setCartoonSingleNow(CartoonSingleSum cartoonSingleNow) {
		this.cartoonSingleNow = cartoonSingleNow;
	}

	public CartoonSingleSum getCartoonSingleSum() {
		return cartoonSingleSum;
	}

	public void setCartoonSingleSum(CartoonSingleSum cartoonSingleSum) {
		this.cartoonSingleSum = cartoonSingleSum;
	}

	public void serializeNow() {
		try {
			String path = android.os.Environment.getExternalStorageDirectory()
					.getPath();
			// The pieces join with no separator, giving "<external storage>/velvoto" +
			// "cartoonSingleSum.dat", i.e. a file named velvotoCartoonSingleSum.dat. deSerializeNow
			// must build the same path.
			File f = new File(path + "/velvoto" + "cartoonSingleSum.dat");
			FileOutputStream fs = new FileOutputStream(f);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(cartoonSingleSum);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CartoonSingleSum deSerializeNow() {
		CartoonSingleSum loadedSum = null;
		try {
			Log.d("#################################", "反序列化了");
			String path = android.os.Environment.getExternalStorageDirectory()
					.getPath();
			// Must match the path in serializeNow, or saved data is never found.
			File f = new File(path + "/velvoto" + "cartoonSingleSum.dat");
			if (f.exists()) {
				Log.d("#################################", "文件存在");
				FileInputStream fileStream = new FileInputStream(f);
				ObjectInputStream is = openBeanStream(fileStream);
				try {
					loadedSum = (CartoonSingleSum) is.readObject();
				} finally {
					is.close();
				}
			}
			else{
				Log.d("#################################", "文件不存在");
				// A missing file yields an empty total rather than null.
				loadedSum = new CartoonSingleSum();
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadedSum = new CartoonSingleSum();
		}
		return loadedSum;
	}

	private static ObjectInputStream openBeanStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Resolves the class, then checks the element type of arrays. Only primitives and
				// classes under com.velvoto.javabean., java.lang. and java.util. are accepted.
				// Anything else stops reading with InvalidClassException.
				Class<?> c = super.resolveClass(desc);
				Class<?> t = c;
				while (t.isArray()) {
					t = t.getComponentType();
				}
				String name = t.getName();
				if (!t.isPrimitive()
						&& !name.startsWith("com.velvoto.javabean.")
						&& !name.startsWith("java.lang.")
						&& !name.startsWith("java.util.")) {
					throw new InvalidClassException(desc.getName(), "unexpected class");
				}
				return c;
			}
		};
	}
	
	/**
	 * tell whether the CartoonSingleSum has cartoonNow
	 * @param sum
	 * @param cartoon
	 * @return
	 */
	public boolean isHavingCartoon(CartoonSingleSum sum,CartoonSingle cartoon){
		boolean isHavingOrNot = false;
		// Compares ids with ==, and stops at the first match.
		for(int i = 0;i<sum.getList().size();i++){
			if(sum.getList().get(i).getId()==cartoon.getId()){
				isHavingOrNot = true;
				break;
			}
		}
		return isHavingOrNot;
	}
	/**
	 * 
	 * @param sum
	 * @param cartoon
	 * @return if having the num in the sum,else -1
	 */
	public int havingCartoonNum(CartoonSingleSum sum, CartoonSingle cartoon) {
		int index = -1;
		// Returns the index of the first entry whose id matches by ==, or -1 if none does.
		for (int i = 0; i < sum.getList().size(); i++) {
			if (sum.getList().get(i).getId() == cartoon.getId()) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * 将漫画放到当前漫画下载list中，注意，list内须为一个元素
	 * @param cartoon
	 */
	public void addCartoonToNow(CartoonSingle cartoon){
		if(isHavingCartoon(this.cartoonSingleNow, cartoon)){
			// A cartoon already present by id gets the new chapters appended to its existing list.
			// Chapters already present are not filtered out, so duplicates can occur.
			this.cartoonSingleNow.getList().get(havingCartoonNum(this.cartoonSingleNow, cartoon)).getChapter().addAll(cartoon.getChapter());
		}else{
			this.cartoonSingleNow.getList().add(cartoon);
		}
		
	}
	/**
	 * 将漫画章节从当前列表里删除
	 * @param cartoon
	 */
	public void deleteCartoonFromNow(CartoonSingle cartoon){
		// Precondition: the cartoon is already in the current list and has at least one chapter.
		// Otherwise get(-1) or get(0) throws. Only its first chapter is removed.
		this.cartoonSingleNow.getList().get(havingCartoonNum(this.cartoonSingleNow, cartoon)).getChapter().remove(cartoon.getChapter().get(0));
	}
	
	/**
	 * 将漫画添加到总表里
	 * @param cartoon
	 */
	public void addCartoonToSum(CartoonSingle cartoon){
		// Same merge rule as addCartoonToNow, applied to the persisted total. Call serializeNow
		// afterwards to keep the change on disk.
		if(isHavingCartoon(this.cartoonSingleSum, cartoon)){
			this.cartoonSingleSum.getList().get(havingCartoonNum(this.cartoonSingleSum, cartoon)).getChapter().addAll(cartoon.getChapter());
		}else{
			this.cartoonSingleSum.getList().add(cartoon);
		}
		
	}
}
