<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
<dict>
	<key>chsettings</key>
	<dict>
		<key>vdoTitle</key>
		<string>Sponsored by the stand-in</string>
		<key>vdoskLoc</key>
		<string>1</string>
		<key>vdoBarLoc</key>
		<string>0</string>
		<key>vdoAnim</key>
		<string>1</string>
		<key>alpha</key>
		<string>0.8</string>
		<key>skipas</key>
		<integer>2</integer>
		<key>vdoAdTO</key>
		<string>3</string>
	</dict>
	<key>basetracker</key>
	<string>https://serve.adhost.example/adserver/track.php?m=[vdo_measure]&amp;at=[vdo_at]&amp;di=[vdo_di]&amp;ak=[vdo_ak]&amp;ts=[vdo_ts]&amp;t=[vdo_sign]</string>
</dict>
</plist>
