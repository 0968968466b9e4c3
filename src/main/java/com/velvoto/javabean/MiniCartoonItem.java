package com.velvoto.javabean;

import java.io.Serializable;

/**
 * Describes one mini cartoon entry: an id, an image path and a second image path with the 600xx
 * suffix, each with its own ImageSize, a description, and four counts kept as strings. It
 * implements Serializable, so it can be written with Java object serialization, which also
 * requires any non-null ImageSize it holds to be serializable.
 */
public class MiniCartoonItem implements Serializable{

	/**
	 * Fixed stream version; a stored object whose class declares a different value fails to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String file_path;

    private String file_path600xx;

	private String description;
	
	/**
	 * The counts are strings, not numbers, so any arithmetic on them needs parsing first.
	 */
	private String eulogize_count;
	private String curse_count;
	private String favorite_count;
	private String comment_count;

	private ImageSize p_size;
	
	private ImageSize p_size600xx;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public ImageSize getP_size() {
		return p_size;
	}

	public void setP_size(ImageSize p_size) {
		this.p_size = p_size;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEulogize_count() {
		return eulogize_count;
	}

	public void setEulogize_count(String eulogize_count) {
		this.eulogize_count = eulogize_count;
	}

	public String getCurse_count() {
		return curse_count;
	}

	public void setCurse_count(String curse_count) {
		this.curse_count = curse_count;
	}

	public String getFavorite_count() {
		return favorite_count;
	}

	public void setFavorite_count(String favorite_count) {
		this.favorite_count = favorite_count;
	}

	public String getComment_count() {
		return comment_count;
	}

	public void setComment_count(String comment_count) {
		this.comment_count = comment_count;
	}

    public String getFile_path600xx() {
        return file_path600xx;
    }

    public void setFile_path600xx(String file_path600xx) {
        this.file_path600xx = file_path600xx;
    }


    public ImageSize getP_size600xx() {
        return p_size600xx;
    }

    public void setP_size600xx(ImageSize p_size600xx) {
        this.p_size600xx = p_size600xx;
    }
}
