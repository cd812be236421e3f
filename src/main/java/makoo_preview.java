import ddf.minim.AudioInput;
import ddf.minim.Minim;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

//GUIDE: mouse (buttons and wheel) + key shortcut

public class makoo_preview extends PApplet {

	// toroid + Samples + 3D

	PImage sfondo, buttons; //load a background image for the sampler layout and custom buttons

	Minim minim;
	AudioInput in;

	PVectorRotate vrot;
	PVector tv; //temporary vector for conversion

	RingVerticesObject[] rings; //array containing all the rings; each ring contains an array of vertices (the radial section)
	PVector[] ringSection; //array of vectors containing the vertices of the section

	int ringSectionRes = 50; //how many vertices to calculate for each section
	int ringPathRes = 200; //how many vertices to calculate along the path of the rings
	int ringTwists = 1; //hope it does what I mean
	int timeResolution = 1; //resolution of the timeline
	float temp; //general purpose variable

	float[] smoothingBuffer; //smoothing juice
	float bufferTemp; //temp in smoothing process
	float samplePoint;
	float samplePointBuffer; //buffer for temporary value in conjunction with sample counter to take a proper average "window" sample
	int samplePointCounter; //to count and rest
	float[] points; //the "cross section path points" = "rings radius!"
	int pointsRecordCounter; //count how many points has been recorded following the timeResolution parameter

	float sectionBaseCircleRadius = 10f; //initial radius of the section circle
	float bumpiness = 0.2f; //the factor of displacement of radius from regular circle
	float ringRadius = 150f; //the "torus radius", the big circle

	PGraphics waveformPG;
	float[] waveformValues;
	boolean strokeDisplay; //toggle display of triangle stroke
	boolean recording; //boolean flag for the part of the Timeline that is recording.
	int recStart, recEnd; //the start and end point of the recording, deriving from pointsRecordCounter
	int colorLogoGreenTop = 0xFF5EF3CC;
	int colorLogoGreenBottom = 0xFF2F9CB5;
	int colorLogoMagenta = 0xFFD8375F;

	float zoom = 1f;
	float rotX, rotY = -0.05f; //for rotation of the big wireframe

	float volume = 0.7f;

	SliderObject sliderRadius, sliderBumpiness, sliderTorsion, sliderVolume; //sliders and value controllers

	public void setup() {

		size(640, 640, P3D);

		sfondo = loadImage("sfondo.png");
		buttons = loadImage("buttons.png");

		fill(100);
		strokeWeight(1f);
		stroke(200);
		background(0);
		frameRate(44f);

		addMouseWheelListener(new MouseWheelListener() { 
			public void mouseWheelMoved(MouseWheelEvent evt) { 
				mouseWheel(evt.getWheelRotation());
			}
		}); 

		waveformPG = new PGraphics();
		waveformPG.setSize(width, 100);
		waveformValues = new float[width];


		minim = new Minim(this);
		minim.debugOn();
		vrot = new PVectorRotate();
		tv = new PVector();
		ringSection = new PVector[ringSectionRes];
		for (int i = 0; i < ringSection.length; i++) ringSection[i] = new PVector(); 
		rings = new RingVerticesObject[ringPathRes];
		for (int i = 0; i < rings.length; i++) rings[i] = new RingVerticesObject();

		in = minim.getLineIn(Minim.STEREO, 1024);

		smoothingBuffer = new float[10];
		// This must match ringSectionRes, since calcRingPoints reads one point per section vertex.
		points = new float[ringSectionRes]; //initially tha same number of points of the circle

		sliderRadius = new SliderObject(sectionBaseCircleRadius, 1, 100, 120, 160, 598);
		sliderBumpiness = new SliderObject(bumpiness, 0.01f, 1.5f, 120, 320, 598);
		sliderTorsion = new SliderObject(ringTwists, 0, 4f, 120, 480, 598);
		sliderVolume = new SliderObject(volume, 0.1f, 2f, 120, 480, 20);


	}


	public void mouseWheel(int notches) {

		// Each notch moves zoom by 0.1 within 0.5..3. Combined with the 0.25 scale in
		// drawFullRing, the mesh scale is 0.125..0.75.
		zoom -= notches * 0.1f;
		zoom = constrain(zoom, 0.5f, 3f);
	}

	public void mouseWheel(processing.event.MouseEvent event) { //P3D's canvas hands the wheel to Processing, not to setup()'s listener
		mouseWheel(event.getCount());
	}

	public void mouseClicked() {

		if(testCoordinatesInside(mouseX, mouseY, 0, 560, 80, 640)){ //clear button in the bottom-left corner
			pointsRecordCounter = 0; //clear spread
			for(int i = 0; i < points.length; i++){
				points[i] = 0f;
			}
		}

		if(testCoordinatesInside(mouseX, mouseY, 560, 560, 640, 640)){
			strokeDisplay = !strokeDisplay;
		}

	}

	public void draw() {

		// Depth testing is off for the 2D overlays so they draw in call order. It is turned on
		// only around the mesh and again at frame end.
		hint(DISABLE_DEPTH_TEST);

		imageMode(CORNERS);
		image(sfondo, 0, 0,width, height);

		stroke(255);
		noFill();
		temp = 0;

		pushMatrix();

		translate(0, 70);
		strokeWeight(1);


		//draw the input waveform and sum up the volume of the buffer
		for(int i = 0; i < in.bufferSize() - 1; i++){

			line(i, 0 + in.left.get(i)*500*volume, 
					i+1, 0 + in.left.get(i+1)*500*volume );

			// Both channels are summed over bufferSize-1 samples, then scaled by volume below.
			temp += abs(in.left.get(i)) + abs(in.right.get(i));
		}

		popMatrix();
		temp *= volume;


		//SAMPLING & RECORD UPDATING POINTS

		samplingWaveform(); //check if enuff to create another sample


		//Moving window average of buffer volume
		bufferTemp = 0;
		int i = 0;
		// This shifts the 10-slot window left and sums the old contents. The newest volume goes
		// into the last slot only after the sum, so temp becomes the mean of the previous 10
		// frames.
		for(i = 0; i < smoothingBuffer.length - 1; i++){
			bufferTemp += abs(smoothingBuffer[i]);
			smoothingBuffer[i] = smoothingBuffer[i+1];
		}
		bufferTemp += abs(smoothingBuffer[i]);
		smoothingBuffer[i] = temp;
		temp = bufferTemp;
		temp /= smoothingBuffer.length;


		waveformTimeline(5f, 100); //show


		drawSection();

		//NOT 2D
		hint(ENABLE_DEPTH_TEST);
		lights();
		drawFullRing();
		hint(DISABLE_DEPTH_TEST);
		noLights();



		sliderRadius.drawSlider();
		sectionBaseCircleRadius = sliderRadius.value;
		sliderBumpiness.drawSlider();
		bumpiness = sliderBumpiness.value;
		sliderTorsion.drawSlider();
		// The cast truncates, so twists of 0 to 3 come from ranges of the slider. A twist of 4
		// comes only at the far right end, which mapConstrained allows exactly.
		ringTwists = (int)sliderTorsion.value;

		sliderVolume.drawSlider();
		volume = sliderVolume.value;

		image(buttons, 0, 560, 640, 640);

		hint(ENABLE_DEPTH_TEST);

	}


	///////////////////////////////////////////////////////////////////////////////////

	public void samplingWaveform(){
		//Average buffer using counter as trign, check if we should take a sample under consideration

		samplePointCounter++;

		// The counter is incremented before this test, so with timeResolution 1 a sample is taken
		// every second frame. At 44 fps the 50 points fill in about 100 frames, roughly 2.3 s.
		if(samplePointCounter > timeResolution){
			samplePointCounter = 0; //restart count
			samplePoint = samplePointBuffer/10f; //change the divisor to obtain lower or bigger peaks! all is proportional...

			///****Normal point "all means"
			samplePoint = bufferTemp/2f; //we want average for 2 since we sample stereo: again proportions varies!
			samplePointBuffer = 0f; //restart buffer

			//load up all points until reaches end of array
			if(pointsRecordCounter < points.length){
				points[pointsRecordCounter] = samplePoint; //add the new value to points..
				calcRingPoints(); //refresh
				recording = true;
			}else{
				recording = false;
			}

			if(pointsRecordCounter == 0){
				// This marks the timeline column of the first sample after a clear, using the same
				// frameCount%width index as waveformTimeline.
				recStart = frameCount%width;
			}

			if(recording){
				recEnd = frameCount%width + 2;
			}

			pointsRecordCounter++;

			calcRevolvedPoints();
		}

		samplePointBuffer += temp; //sum up buffer
	}

	///////////////////////////////////////////////////////////////////////////////////

	public void waveformTimeline(float amp, float startY){

		// There is one column per frame, so the 640-column timeline wraps every 640 frames, about
		// 14.5 s at 44 fps.
		waveformValues[frameCount%width] = temp*amp;

		if(frameCount%width == 0){//every screen, erase the previous values two 0f
			for(int i = 0; i < waveformValues.length; i++){
				waveformValues[i] = 0f;
			}
			recStart = recEnd = 0;
		}


		pushMatrix();
		translate(0, startY);

		strokeWeight(2);
		for(int i = 0; i < waveformValues.length; i++){


			//magic start and end recorded through start and end points
			if(recStart < i && i < recEnd){
				stroke(colorLogoGreenBottom);
			}else{
				stroke(255);
			}

			line(i, 0, 
					i, 
					constrain(waveformValues[i]*0.3f, 0, 70) );
		}

		popMatrix();
	}



	///////////////////////////////////////////////////////////////////////////////////////

	public void calcRingPoints(){


		// This indexes points by section vertex, so points must be at least as long as
		// ringSection. Both are sized from ringSectionRes.
		for (int i = 0; i < ringSection.length; i++) {

			tv.set(1, 0, 0);
			// The radius is the recorded level times bumpiness plus the base radius, so an
			// all-zero record gives a plain circle. For example, base 10, bumpiness 0.2 and a
			// point of 50 give a radius of 20.
			tv.mult(points[i]*bumpiness + sectionBaseCircleRadius);
			// The angle step is one full turn divided by the number of points, so the section
			// closes on itself. With 50 points each vertex is TWO_PI/50 ≈ 0.126 rad (7.2°) past
			// the previous one.
			tv = vrot.vOutputStatic(tv, 0, 0, i*TWO_PI / points.length);
			ringSection[i].set(tv);


		}

	}

	///////////////////////////////////////////////////////////////////////////////////////

	public void calcRevolvedPoints(){
		//shear&revolve section ring vertices to make a big ring. matematicamente our ring radius...
		//proceed to copy and revolve if we need more than one (section) for each ring (and)  vert for section

		for(int i = 0 ; i < rings.length ; i++){  //each ring

			for(int j = 0; j < rings[i].sectionPoints.length; j++){  //each vertex

				//smart rotate...
				rings[i].sectionPoints[j] = vrot.vOutputStatic(ringSection[j], 0, 0, ringTwists*i*TWO_PI / rings.length); //each ring rotated part...
				tv.set(ringRadius, 0, 0);
				// vOutputStatic returns a new vector, so this add changes only this ring's vertex,
				// never ringSection.
				rings[i].sectionPoints[j].add(tv);
				rings[i].sectionPoints[j] = vrot.vOutputStatic(rings[i].sectionPoints[j], 0, i*TWO_PI / rings.length, 0);

			}
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////

	public void drawSection(){

		//display waveform points

		pushMatrix();

		translate(0, 170, 0);
		strokeWeight(2);
		stroke(colorLogoGreenBottom);


		for(int j = 0; j < points.length-1; j++){
			//comb up
			line(j*8, points[j]*0.3f,
					(j+1)*8, points[j+1]*0.3f);
		}

		// The baseline spans (50-1)*8 = 392 px, matching the 8 px step of the comb above.
		line(0, 0,(points.length-1)*8, 0);

		popMatrix();


		pushMatrix();

		translate(520, 200, 0);
		stroke(colorLogoGreenTop);

		ellipseMode(CENTER);
		ellipse(0, 0, sectionBaseCircleRadius*2f, sectionBaseCircleRadius*2f); //big movement

		for(int i = 0; i < ringSection.length; i++){ //connect with lines that are sensible to the new calculated positions
			lineFromVectors(ringSection[i], ringSection[(i + 1) % ringSection.length]);
		}

		popMatrix();

		stroke(255);
	}


	public void drawFullRing(){

		pushMatrix(); //draw transformed ring

		translate(width/2, 330, 400);
		scale(zoom*0.25f); //scale everything

		mouseDraggingCheck(); //test if draggin mouse eh

		rotateX(rotY*TWO_PI);
		rotateY(rotX*TWO_PI);

		if(strokeDisplay){
			stroke(30);
			strokeWeight(2);
		}else{
			noStroke();

		}

		//QUAD MESH for the fill
		//to do a quad the four points shoud be on the same plane? mhm seems like...
		for(int i = 0 ; i < rings.length ; i++){

			for(int j = 0; j < rings[i].sectionPoints.length; j++){
				int lsr = rings.length;
				int lsj = rings[i].sectionPoints.length;
				PVector tp0 = rings[i].sectionPoints[j]; //point 1
				// The modulo wraps the last ring back to the first and the last vertex back to the
				// first, closing the torus.
				PVector tp1 = rings[(i+1) % lsr].sectionPoints[j]; //point 2
				PVector tp2 = rings[(i+1) % lsr].sectionPoints[(j+1) % lsj]; //point 3
				PVector tp3 = rings[i].sectionPoints[(j+1) % lsj]; //point 4

				fill(200);
				beginShape(QUAD);
				//vertices counterclock
				vertex(tp0.x, tp0.y, tp0.z);	
				vertex(tp1.x, tp1.y, tp1.z);
				vertex(tp2.x, tp2.y, tp2.z);
				vertex(tp3.x, tp3.y, tp3.z);
				endShape();

			} 
		}

		stroke(255);
		popMatrix(); ///pop transformed ring

	}


	//////////////////////////////////////////////////////////////////////

	public void mouseDraggingCheck(){

		if(mousePressed && testCoordinatesInside(mouseX, mouseY, 0, 200, 640, 550) ){
			rotX += (float)(mouseX - pmouseX)/ width;
			rotY -= (float)(mouseY - pmouseY)/ height;
			// rotY is in turns, so ±0.25 is ±90° about x. rotX is left unbounded.
			rotY = constrain(rotY, -.25f, 0.25f); //only display meaningful rotation
			println(rotY);
		}

	}


	////////////////////////////////////////////////////////////////////
	///*** CUSTOM OBJ

	class SliderObject{ //similar to a slider to set a threshold value 
		//display a drag bar to set a value
		float value, valueStart, valueEnd;
		float posX, posY;
		float widthTotal, leftEndX, rightEndX;
		float sliderHeight = 10f;
		float sliderPosRadius = 20f;


		//constructor
		public SliderObject(float startingValue, float valueStart, float valueEnd, 
				float widthTotal, float posX, float posY){

			this.value = startingValue;
			this.valueStart = valueStart;
			this.valueEnd = valueEnd;
			this.widthTotal = widthTotal;
			this.posX = posX;
			this.posY = posY;

			leftEndX = this.posX-this.widthTotal/2f; //both end of total positioning
			rightEndX = this.posX+this.widthTotal/2f;
		}

		public void drawSlider(){

			noStroke();
			fill(colorLogoGreenBottom);

			rectMode(CENTER);
			rect(posX, posY, widthTotal, sliderHeight);

			fill(255);
			ellipseMode(CENTER);


			temp = mapConstrained(value, valueStart, valueEnd, leftEndX, 
					rightEndX); 
			//calc drawing position of the knob
			ellipse(temp, posY, 
					sliderPosRadius, sliderPosRadius);

			//THIS IS A RELATIVE SCALE to the object that was just drawn
			float sh = sliderPosRadius*2f; //half size of the area that grabs the knob
			// The grab area is a square 80 px wide centred on the knob's drawn position, not on
			// the whole bar.
			if(mousePressed && testCoordinatesInside(mouseX, mouseY, temp - sh, posY - sh, temp + sh, posY + sh) ){
				//change the value of the slider
				temp = mapConstrained(mouseX, leftEndX, rightEndX, valueStart, valueEnd); //new value is recalculated with same map function (s) and save in change variable
				value = temp;
				// The mesh is rebuilt while dragging because a new slider value changes every
				// vertex.
				calcRingPoints();
				calcRevolvedPoints();


			}
		}
	}


	////////////////////////////////////////////////////////////////////
	///// QUALITY OF LIFE FUNCTIONS

	public float mapConstrained(float v, float x, float y, float xx, float yy){

		// Out-of-range input is clamped to the output ends. The output limits must be given low
		// first, as all calls here do.
		return constrain(map(v, x, y, xx, yy), xx, yy);
	}

	public boolean testCoordinatesInside(float checkedX, float checkedY, 
			float startingX, float startingY, float finalX, float finalY){

		// The comparisons are strict, so a point exactly on an edge counts as outside.
		if(startingX < checkedX && checkedX < finalX && 
				startingY < checkedY && checkedY < finalY){

			return true;
		}

		return false;
	}

	public void lineFromVectors(PVector a, PVector b){

		// Only x and y are drawn. Section vertices come from z-rotations of x-axis vectors, so
		// their z stays 0.
		line(a.x, a.y, b.x, b.y);
	}

	class RingVerticesObject{ //array of PVectors: 1 ring = one cross section

		PVector[] sectionPoints; //one ring of points < all rings makes a torus < cut the entire torus to reveal the cross section < and often we want that

		RingVerticesObject(){

			// This must equal ringSection's length, because calcRevolvedPoints reads
			// ringSection[j] for every j here.
			sectionPoints = new PVector[ringSectionRes];

			for(int i = 0; i < sectionPoints.length; i++){
				sectionPoints[i] = new PVector();
			}
		}
	}

	public void keyReleased(){ //--not key pressed
		switch(key){
		case '+':
			sectionBaseCircleRadius += 5;
			break;
		case '-':
			sectionBaseCircleRadius -= 5;
			break;
		case '*':
			bumpiness *= 1.2f;
			break;
		case '/':
			bumpiness /= 1.2f;
			break;
		case ' ':
			pointsRecordCounter = 0;
			for(int i = 0; i < points.length; i++){
				points[i] = 0f; //set to zero all the record to restart again from scratch
			}
			break;
		case 's':
			strokeDisplay = !strokeDisplay;
			break;
		case '0':
			ringTwists = 0;
			break;
		case '1':
			ringTwists = 1;
			break;
		case '2':
			ringTwists = 2;
			break;
		case '3':
			ringTwists = 3;
			break;
		default:
			println("unrecognized key");
		}

		//the sliders hold the values that draw() reads back
		sliderRadius.value = sectionBaseCircleRadius;
		sliderBumpiness.value = bumpiness;
		sliderTorsion.value = ringTwists;

		// Both rebuilds run after every key, including unrecognized ones.
		calcRingPoints(); //should be all ok
		calcRevolvedPoints();

	}


	public void stop() {
		// always close Minim audio classes when you are done with them
		in.close();
		minim.stop();

		super.stop();
	}

	public class PVectorRotate extends PApplet{

		float x,y,z, nx, ny, nz, rx, ry, rz; //x,y,z will be sinthesis of vector

		//empty constructor
		PVectorRotate(){

		}

		//cnstructor
		PVectorRotate(float x, float y, float z, float rx, float ry, float rz){

			this.x = x;
			this.y = y;
			this.z = z;
			this.rx = rx;
			this.ry = ry;
			this.rz = rz;
		}

		public void update(float x, float y, float z, float rx, float ry, float rz){

			this.x = x;
			this.y = y;
			this.z = z;
			this.rx = rx;
			this.ry = ry;
			this.rz = rz;

			//x component etc always the same...
			ny = this.y * cos(this.rx) - this.z * sin(this.rx);
			nz = this.z * cos(this.rx) + this.y * sin(this.rx);
			this.y = ny;
			this.z = nz;

			nx = this.x * cos(this.ry) + this.z * sin(this.ry);
			nz =-this.x * sin(this.ry) + this.z * cos(this.ry);
			this.x = nx;
			this.z = nz;

			nx = this.x * cos(this.rz) - this.y * sin(this.rz);
			ny = this.y * cos(this.rz) + this.x * sin(this.rz);
			this.x = nx;
			this.y = ny;
		}


		public PVector vOutput(PVector vector, float rx, float ry, float rz){

			x = vector.x;
			y = vector.y;
			z = vector.z;

			this.rx = rx;
			this.ry = ry;
			this.rz = rz;

			//x component etc always the same...
			ny = y * cos(this.rx) - z * sin(this.rx);
			nz = z * cos(this.rx) + y * sin(this.rx);
			y = ny;
			z = nz;

			nx = x * cos(this.ry) + z * sin(this.ry);
			nz =-x * sin(this.ry) + z * cos(this.ry);
			x = nx;
			z = nz;

			nx = x * cos(this.rz) - y * sin(this.rz);
			ny = y * cos(this.rz) + x * sin(this.rz);
			x = nx;
			y = ny;

			return new PVector(x, y, z);
		}

		/**
		 * This rotates about x, then y, then z, with angles in radians. It uses only locals, so
		 * unlike vOutput it leaves the fields and the input vector untouched.
		 */
		public PVector vOutputStatic(PVector vector, float rx, float ry, float rz){

			float x = vector.x;
			float y = vector.y;
			float z = vector.z;

			//x component etc always the same...
			float ny = y * cos(rx) - z * sin(rx); //rotation on x
			float nz = z * cos(rx) + y * sin(rx);
			y = ny;
			z = nz;

			float nx = x * cos(ry) + z * sin(ry); //rotation on y
			nz =-x * sin(ry) + z * cos(ry);
			x = nx;
			z = nz;

			nx = x * cos(rz) - y * sin(rz); //rotation on z
			ny = y * cos(rz) + x * sin(rz);
			x = nx;
			y = ny;

			return new PVector(x, y, z);

		}

	}


	static public void main(String[] passedArgs) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "makoo_preview" });
	}
}
