/*
 * Works out geometry for photo layouts and loads their photos. It maps a palette index to a color
 * int. It computes a centered crop that fits a source rectangle to a canvas aspect ratio, and it
 * steps a crop rectangle through one pinch-zoom move inside bitmap bounds. It decodes the photos
 * whose count arrives in an Intent, and it returns the cell rectangles of a layout chosen by photo
 * count and template. All of these are instance methods on one lazily created shared instance,
 * they keep no state between calls, and they can be called in any order.
 */
package com.brilavik.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The only field is the shared instance, so each result depends only on the arguments, plus what
 * Utils returns in getPhotosFromIntent.
 */
public class ImageUtil{
	
	////////////////////
	////////private vars
	////////////////////
	private static ImageUtil pInstance 	= null;
	
	
	
	////////////////////
	////////public methods
	////////////////////
	public synchronized static ImageUtil getInstance() {
        // The instance is created on the first call; the method is synchronized on the class, so
        // concurrent first calls cannot create two instances.
        if (pInstance == null) 
        		pInstance = new ImageUtil();
        return pInstance;
	}
	/**
	 * Indices 0 through 15 each have a fixed value; any other index, negative or above 15, matches
	 * no case and returns the black initial value.
	 */
	public int getColorFromIndex(int _colorIndex){
		int _color = Color.BLACK;
		switch(_colorIndex){
			case 0://white
				_color = Color.WHITE;
				break;
			case 1:
				_color = 0xFFFF5555;
				break;
			case 2:
				_color = 0xFFFF6600;
				break;
			case 3:
				_color = 0xFFF0FF00;
				break;
			case 4:
				_color = 0xFF66DD17;
				break;
			case 5:
				_color = 0xFF00DFD7;
				break;
			case 6:
				_color = 0xFF0B7EFF;
				break;
			case 7:
				_color = 0xFF384FFF;
				break;
			case 8:
				_color = 0xFF9600FF;
				break;
			case 9:
				_color = 0xFFF332FF;
				break;
			case 10:
				_color = 0xFFFF86EF;
				break;
			case 11:
				_color = 0xFFFF205A;
				break;
			case 12:
				_color = 0xFF965B2C;
				break;
			case 13:
				_color = 0xFF4D8688;
				break;
			case 14:
				_color = 0xFFAEAEAE;
				break;
			case 15://black
				_color = Color.BLACK;
				break;
		}
		return _color;
	}
	/**
	 * 
	 * @param _oriRect
	 * @param _canvasRect
	 * @return crop rect
	 */
	public Rect getCropRect(Rect _oriRect, Rect _canvasRect){
		// Sizes come from the edges, so a rect with right < left or bottom < top gives a negative
		// size here.
		int _oriWidth = _oriRect.right - _oriRect.left;
		int _oriHeight = _oriRect.bottom - _oriRect.top;
		int _canvasWidth = _canvasRect.right - _canvasRect.left;
		int _canvasHeight = _canvasRect.bottom - _canvasRect.top;
		// The ratios are width/height in float arithmetic, so a zero height gives an infinite or
		// NaN ratio rather than an exception.
		float _oriScale = (float)_oriWidth / _oriHeight;
		float _canvasScale = (float)_canvasWidth / _canvasHeight;
		
		//define crop rect
		int _left = 0, _top = 0, _right = 0, _bottom = 0;
		// Worked example: a 4000x3000 source (ratio 1.333) into a 1000x1000 canvas (ratio 1.0)
		// takes this branch, with width = 3000 * 1.0 = 3000 and left = (4000 - 3000) / 2 = 500,
		// giving (500, 0, 3500, 3000).
		if(_oriScale > _canvasScale){//keep full height and crop x axis, else keep full width and crop y axis
			// The crop keeps the canvas ratio: width = height * canvas scale.
			int _scaleWidth = (int) (_oriHeight * _canvasScale);
			
			// A negative ratio from a reversed rect makes the product negative, and flipping the
			// sign keeps it usable as a length.
			if(_scaleWidth < 0)
				_scaleWidth = -_scaleWidth;
			
			// Integer division puts any odd leftover pixel on the right side of the crop.
			_left = (_oriWidth - _scaleWidth)/2;//center crop
			_right = _left + _scaleWidth;
			_top = 0;
			_bottom = _oriHeight;
		}else{
			// height = width / canvas scale
			int _scaleHeight = (int) (_oriWidth / _canvasScale);
			
			if(_scaleHeight < 0)
				_scaleHeight = -_scaleHeight;
			
			_top = (_oriHeight - _scaleHeight)/2;//center crop
			_bottom = _top + _scaleHeight;
			_left = 0;
			_right = _oriWidth;
		}
		
		// Coordinates start at 0, so they are relative to the source's own origin, not to
		// _oriRect.left or _oriRect.top.
		return new Rect(_left, _top, _right, _bottom);
	}
	/**
	 * Bitmaps are added in index order, so list position i holds whatever the decode call returned
	 * for temp image path i.
	 */
	public ArrayList<Bitmap> getPhotosFromIntent(Intent _intent){
		ArrayList<Bitmap> _listOfBitmap = new ArrayList<Bitmap>();
		// A missing count extra defaults to 0, which skips the loop and returns an empty list.
		int _imageCnt = _intent.getIntExtra(MZConstants.I_COUNT, 0);
		
		for (int i = 0; i < _imageCnt; i++) {
			String _path = Utils.getInstance().getTempImagePath(i);
			Bitmap _bitmap = Utils.getInstance().getBitmapDecodeFromPathWithOption(_path, 2);
			_listOfBitmap.add(_bitmap);
		}
		return _listOfBitmap;
	}
	/**
	 * Turns the change in finger spread since old_dist into a size change for _cropRect, taking
	 * half off each side so the crop stays centered, and keeps the target's aspect ratio for the
	 * height change. A null return means no new rect: the move was too small, would pass the zoom
	 * limit, or could not be fitted inside the bitmap.
	 */
	public Rect getPinchRect(PointF abs_start, PointF abs_end, int _bitmapWidth, int _bitmapHeight, int _targetWidth, int _targetHeight, double old_dist, double _max_zoom, Rect _cropRect){
		int _dx = (int)(abs_end.x - abs_start.x);
		int _dy = (int)(abs_end.y - abs_start.y);
		// The point coordinates are truncated to ints before the distance is taken.
		double _distance = Math.sqrt(_dx*_dx + _dy*_dy);
		
		// The cast applies to the difference before doubling, so a change of 10.7 becomes 10 and
		// then 20. A wider spread gives a positive value that shrinks the crop (zoom in), and a
		// narrower spread gives a negative value that enlarges it.
		int _resizeWidth = (int) (_distance - old_dist) * 2;
		// _targetWidth must be nonzero, or this integer division throws; for example, a width
		// change of 20 with a 400x300 target gives 20 * 300 / 400 = 15.
		int _resizeHeight = (_resizeWidth * _targetHeight / _targetWidth);
		
		// A spread under 10 pixels counts as no usable pinch, and the resize values above go
		// unused.
		if(_distance < 10){//dont do anything
			return null;
		}
		// With a resize of 20 by 15 and crop (100, 100, 500, 400), this gives (110, 107, 490,
		// 393), because 15 / 2 is 7.
		int _left = _cropRect.left + (_resizeWidth / 2);
		int _top = _cropRect.top + (_resizeHeight / 2);
		int _right = _cropRect.right - (_resizeWidth / 2);
		int _bottom = _cropRect.bottom - (_resizeHeight / 2);
		
		// Past the left edge, the rect is pinned at 0 and its width becomes the old width minus
		// the resize, so the size change still happens while the center shifts.
		if(_left < 0){
			_left = 0;
			_right = (_cropRect.right - _cropRect.left) - _resizeWidth;
		}
		if(_top < 0){
			_top = 0;
			_bottom = (_cropRect.bottom - _cropRect.top) - _resizeHeight;
		}
		
		// The right and bottom edges are pinned the same way, measuring back from the bitmap size.
		if(_right  > _bitmapWidth){
			_right = _bitmapWidth;
			_left = _bitmapWidth - (_cropRect.right - _cropRect.left) + _resizeWidth;
		}
		if(_bottom > _bitmapHeight){
			_bottom = _bitmapHeight;
			_top = _bitmapHeight - (_cropRect.bottom - _cropRect.top) + _resizeHeight;
		}
		
		// The move is rejected only when both sides fall below target size divided by _max_zoom; a
		// 400x300 target with a max zoom of 4 needs width under 100 and height under 75.
		if(_right - _left < (_targetWidth / _max_zoom) && _bottom - _top < (_targetHeight / _max_zoom)){//max zoom reached
			return null;
		}
		
		// Zooming out beyond the bitmap's size is refused rather than clamped.
		if(_right - _left > _bitmapWidth){//crop width > bitmap width -> not allow
			return null;
		}
		if(_bottom - _top > _bitmapHeight){//crop height > bitmap height ->not allow
			return null;
		}
		
		// These checks run after pinning, because pinning one edge can push the opposite edge out
		// of range.
		if(_left < 0 || _top < 0){
			return null;
		}
		if(_right  > _bitmapWidth || _bottom > _bitmapHeight){
			return null;
		}
		
		return new Rect(_left, _top, _right, _bottom);
	}
	/**
	 * 
	 * @param _photoSize number of photos in the layout
	 * @param _template layout variant for that number of photos
	 * @param _width bitmap width
	 * @param _height bitmap height
	 * @param _space border width between photos
	 * @return photo rects of the layout, empty if unknown
	 */
	public ArrayList<Rect> getRectsFromIndex(int _photoSize, int _template, int _width, int _height, int _space){
		// An unknown photo count goes to the default branch, and an unknown template inside a
		// known count matches no branch, so either leaves this list empty; a count of 1 ignores
		// _template.
		ArrayList<Rect> _listOfRects = new ArrayList<Rect>();
		
		// Splitting into n equal cells needs n + 1 gaps of _space; with width 1000 and space 10,
		// _one_2X = (1000 - 30) / 2 = 485, _one_3X = (1000 - 40) / 3 = 320 and _one_4X = (1000 -
		// 50) / 4 = 237.
		int _one_2X = (_width - (_space * 3)) / 2;
		int _one_2Y = (_height - (_space * 3)) / 2;
		int _one_3X = (_width - (_space * 4)) / 3;
		int _one_3Y = (_height - (_space * 4)) / 3;
		int _one_4X = (_width - (_space * 5)) / 4;
		int _one_4Y = (_height - (_space * 5)) / 4;
		// The sevenths subtract only four gaps because their rows hold three cells; with width
		// 1000 and space 10 this gives 960 / 7 = 137.
		int _one_7X = (_width - (_space * 4)) / 7;
		
		// List order follows the order in which the cells are added below, which is row by row in
		// some templates and column by column in others.
		switch (_photoSize) {
		case 1:
			// The single photo fills everything inside a border of _space.
			_listOfRects.add(new Rect(_space, _space, _width - _space, _height - _space));
			break;
		case 2:
			if(_template == 0){
				// The last cell ends at _height - _space, so the remainder of the integer division
				// goes to it; with height 1000 and space 10, the cells span y 10 to 495 and 505 to
				// 990.
				_listOfRects.add(new Rect(_space, _space, _width - _space, _space + _one_2Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _width - _space, _height - _space));
			}else if(_template == 1){
				// Columns follow the same rule along x, and the last column takes the remainder.
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_2X, _space, _width - _space, _height - _space));
			}
			break;
		case 3:
			if(_template == 0){
				_listOfRects.add(new Rect(_space, _space, _width - _space, _space + _one_3Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_3Y, _width - _space, (_space*2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect(_space, (_space*3) + (_one_3Y*2), _width - _space, _height - _space));
			}else if(_template == 1){
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_3X, _space, (_space*2) + (_one_3X * 2), _height - _space));
				_listOfRects.add(new Rect((_space*3) + (_one_3X*2), _space, _width - _space, _height - _space));
			}else if (_template == 2) {//two on top, one below
				// The mixed templates combine half and third cell sizes in one layout.
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, _space + _one_2Y));
				_listOfRects.add(new Rect((_space*2) + _one_2X, _space, _width - _space, _space + _one_2Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _width - _space, _height - _space));
			}else if (_template == 3) {//one on top, two below
				_listOfRects.add(new Rect(_space, _space, _width - _space, _space + _one_2Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _space + _one_2X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_2X, (_space*2) + _one_2Y, _width - _space, _height - _space));
			}else if (_template == 4) {//one left, two on right
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_2X, _space, _width - _space, _space + _one_2Y));
				_listOfRects.add(new Rect((_space*2) + _one_2X, (_space*2) + _one_2Y, _width - _space, _height - _space));
			}
			break;
		case 4:
			if(_template == 0){//2x2 grid
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, _space + _one_2Y));
				_listOfRects.add(new Rect((_space*2) + _one_2X, _space, _width - _space, _space + _one_2Y));
				
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _space + _one_2X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_2X, (_space*2) + _one_2Y, _width - _space, _height - _space));
			}else if(_template == 1){//three on top, one below
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_2Y));
				_listOfRects.add(new Rect((_space*2) + _one_3X, _space, (_space*2) + (_one_3X * 2), _space + _one_2Y));
				_listOfRects.add(new Rect((_space*3) + (_one_3X*2), _space, _width - _space, _space + _one_2Y));
				
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _width - _space, _height - _space));
			}else if(_template == 2){//one on top, three below
				_listOfRects.add(new Rect(_space, _space, _width - _space, _space + _one_2Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _space + _one_3X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_3X, (_space*2) + _one_2Y, (_space*2) + (_one_3X * 2), _height - _space));
				_listOfRects.add(new Rect((_space*3) + (_one_3X*2), (_space*2) + _one_2Y, _width - _space, _height - _space));
			}else if(_template == 3){//equal rows
				_listOfRects.add(new Rect(_space, _space, _width - _space, _space + _one_4Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_4Y, _width - _space, (_space*2) + (_one_4Y * 2)));
				_listOfRects.add(new Rect(_space, (_space*3) + (_one_4Y*2), _width - _space, (_space*3) + (_one_4Y * 3)));
				// This last row ends at a computed offset rather than _height - _space; with
				// height 1000 and space 10, _one_4Y = 950 / 4 = 237, so the row ends at 40 + 948 =
				// 988, leaving 12 pixels below instead of 10.
				_listOfRects.add(new Rect(_space, (_space*4) + (_one_4Y*3), _width - _space, (_space*4) + (_one_4Y * 4)));
			}else if(_template == 4){//equal columns
				_listOfRects.add(new Rect(_space, _space, _space + _one_4X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_4X, _space, (_space*2) + (_one_4X * 2), _height - _space));
				_listOfRects.add(new Rect((_space*3) + (_one_4X*2), _space, (_space*3) + (_one_4X * 3), _height - _space));
				_listOfRects.add(new Rect((_space*4) + (_one_4X*3), _space, (_space*4) + (_one_4X * 4), _height - _space));
			}
		break;
		case 5:
			if(_template == 0){//2x2 grid with one in the middle
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, _space + _one_2Y));
				_listOfRects.add(new Rect((_space*2) + _one_2X, _space, _width - _space, _space + _one_2Y));
				
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, _space + _one_2X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_2X, (_space*2) + _one_2Y, _width - _space, _height - _space));
				
				_listOfRects.add(new Rect((_width - ((_space*2) + _one_2X)) / 2, (_height - ((_space*2) + _one_2Y))/2, (_width - (_space*2) + _one_2X)/2, (_height - _space*2 + _one_2Y)/2));
			}else if(_template == 1){//two on left, three on right
				// The left cells are two thirds wide and half high, and the right cells are one
				// third wide and one third high.
				_listOfRects.add(new Rect(_space, _space, (_one_3X*2) + _space, _space + _one_2Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_2Y, (_one_3X*2) + _space, (_space*2) + (_one_2Y * 2)));
				
				_listOfRects.add(new Rect((_space*2) + (_one_3X*2), _space, _width - _space, _space + _one_3Y));
				_listOfRects.add(new Rect((_space*2) + (_one_3X*2), (_space*2) + _one_3Y, _width - _space, (_space*2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect((_space*2) + (_one_3X*2), (_space*3) + (_one_3Y*2), _width - _space, (_space*3) + (_one_3Y * 3)));
			}else if(_template == 2){//right 2 left 3
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_3Y));
				_listOfRects.add(new Rect(_space, (_space*2) + _one_3Y, _space + _one_3X, (_space*2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect(_space, (_space*3) + (_one_3Y*2), _space + _one_3X, (_space*3) + (_one_3Y * 3)));
				
				_listOfRects.add(new Rect((_space*2) + _one_3X, _space, _width - _space, _space + _one_2Y));
				_listOfRects.add(new Rect((_space*2) + _one_3X, (_space*2) + _one_2Y, _width - _space, (_space*2) + (_one_2Y * 2)));
			}else if(_template == 3){//three on top, two below
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_3Y));
				_listOfRects.add(new Rect((_space*2) + _one_3X, _space, (_space*2) + (_one_3X * 2), _space + _one_3Y));
				_listOfRects.add(new Rect((_space*3) + (_one_3X*2), _space, _width - _space, _space + _one_3Y));
				
				_listOfRects.add(new Rect(_space, (_space*2) + _one_3Y, _space + _one_2X, _height - _space));
				_listOfRects.add(new Rect((_space*2) + _one_2X, (_space*2) + _one_3Y, _width - _space, _height - _space));
			}else if(_template == 4){//two on top, three below
				// The top cells are two thirds of a row-height tall (2 * _one_3Y), and the bottom
				// row takes what remains down to _height - _space.
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, (_space) + (_one_3Y * 2)));
				_listOfRects.add(new Rect((_space * 2) + _one_2X, _space, _width - _space, (_space) + (_one_3Y * 2)));
				
				_listOfRects.add(new Rect(_space, (_space * 2) + (_one_3Y * 2), _space + _one_3X, _height - _space));
				_listOfRects.add(new Rect((_space * 2) + _one_3X, (_space * 2) + (_one_3Y * 2), (_space * 2) + (_one_3X * 2), _height - _space));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), (_space * 2) + (_one_3Y * 2), _width - _space, _height - _space));
			}
		break;
		case 6:
			if(_template == 0){
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_2Y));
				_listOfRects.add(new Rect((_space * 2) + _one_3X, _space, (_space * 2) + (_one_3X * 2), _space + _one_2Y));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), _space, _width - _space, _space + _one_2Y));
				
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_2Y, _space + _one_3X, _height - _space));
				_listOfRects.add(new Rect((_space * 2) + _one_3X, (_space * 2) + _one_2Y, (_space * 2) + (_one_3X * 2), _height - _space));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), (_space * 2) + _one_2Y, _width - _space, _height - _space));
			}else if(_template == 1){
				_listOfRects.add(new Rect(_space, _space, _space + _one_2X, _space + _one_3Y));
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_3Y, _space + _one_2X, (_space * 2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect(_space, (_space * 3) + (_one_3Y * 2), _space + _one_2X, _height - _space));
				
				_listOfRects.add(new Rect((_space * 2) + _one_2X, _space, _width - _space, _space + _one_3Y));
				_listOfRects.add(new Rect((_space * 2) + _one_2X, (_space * 2) + _one_3Y, _width - _space, (_space * 2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect((_space * 2) + _one_2X, (_space * 3) + (_one_3Y * 2), _width - _space, _height - _space));
			}else if(_template == 2){
				_listOfRects.add(new Rect(_space, _space, (_one_3X * 2) + _space, _space + _one_3Y));
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_3Y, (_one_3X * 2) + _space, (_space * 2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect(_space, (_space * 3) + (_one_3Y * 2), (_one_3X * 2) + _space, (_space * 3) + (_one_3Y * 3)));
				
				_listOfRects.add(new Rect((_space * 2) + (_one_3X * 2), _space, _width - _space, _space + _one_3Y));
				_listOfRects.add(new Rect((_space * 2) + (_one_3X * 2), (_space * 2) + _one_3Y, _width - _space, (_space * 2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect((_space * 2) + (_one_3X * 2), (_space * 3) + (_one_3Y * 2), _width - _space, _height - _space));
			}else if(_template == 3){
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_3Y));
				_listOfRects.add(new Rect((_space * 2) + _one_3X, _space, (_space * 2) + (_one_3X * 2), _space + _one_3Y));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), _space, (_space * 3) + (_one_3X * 3), _space + _one_3Y));
				
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_3Y, _space + _one_3X, _height - _space));
				_listOfRects.add(new Rect((_space * 2) + _one_3X, (_space * 2) + _one_3Y, (_space * 2) + (_one_3X * 2), _height - _space));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), (_space * 2) + _one_3Y, (_space * 3) + (_one_3X * 3), _height - _space));
			}else if(_template == 4){
				// The top cells span 2, 2 and 3 sevenths and the bottom cells 3, 2 and 2; with
				// width 1000 and space 10, the top cells are 274, 274 and then up to the right
				// border.
				_listOfRects.add(new Rect(_space, _space, (_one_7X * 2) + _space, _space + _one_2Y));
				_listOfRects.add(new Rect((_space * 2) + (_one_7X * 2), _space, (_space * 2) + (_one_7X * 4), _space + _one_2Y));
				_listOfRects.add(new Rect((_space * 3) + (_one_7X * 4), _space, _width - _space, _space + _one_2Y));
				
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_2Y, (_one_7X * 3) + _space, _height - _space));
				_listOfRects.add(new Rect((_space * 2) + (_one_7X * 3), (_space * 2) + _one_2Y, (_space * 2) + (_one_7X * 5), _height - _space));
				_listOfRects.add(new Rect((_space * 3) + (_one_7X * 5), (_space * 2) + _one_2Y, _width - _space, _height - _space));
			}
			break;
		case 7:
			// Three columns a third wide; the full-height middle cell is added fourth, after the
			// three left cells and before the three right cells.
			if(_template == 0){
				//left column
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_3Y));
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_3Y, _space + _one_3X, (_space * 2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect(_space, (_space * 3) + (_one_3Y * 2), _space + _one_3X, _height - _space));
				//big center
				_listOfRects.add(new Rect((_space * 2) + _one_3X, _space, (_space*2) + (_one_3X * 2), _height - _space));
				//right column
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), _space, _width - _space, _space + _one_3Y));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), (_space * 2) + _one_3Y, _width - _space, (_space*2) + (_one_3Y * 2)));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), (_space * 3) + (_one_3Y * 2), _width - _space, _height - _space));
			}else if(_template == 1){
				//top row of 3
				_listOfRects.add(new Rect(_space, _space, _space + _one_3X, _space + _one_3Y));
				// The single middle row is added fourth, so list index 3 is the full-width cell
				// between two rows of three.
				_listOfRects.add(new Rect((_space * 2) + _one_3X, _space, (_space * 2) + (_one_3X * 2), _space + _one_3Y));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), _space, _width - _space, _space + _one_3Y));
				//middle row
				_listOfRects.add(new Rect(_space, (_space * 2) + _one_3Y, _width - _space, (_space * 2) + (_one_3Y * 2)));
				//bottom row of 3
				_listOfRects.add(new Rect(_space, (_space * 3) + (_one_3Y * 2), _space + _one_3X, _height - _space));
				_listOfRects.add(new Rect((_space * 2) + _one_3X, (_space * 3) + (_one_3Y * 2), (_space * 2) + (_one_3X * 2), _height - _space));
				_listOfRects.add(new Rect((_space * 3) + (_one_3X * 2), (_space * 3) + (_one_3Y * 2), _width - _space, _height - _space));
			}
			break;
		default:
			break;
		}
		
		return _listOfRects;
	}
	
}
