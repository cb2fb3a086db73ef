<html><head><title>Access denied</title></head>
<body><h1>Access denied</h1><p>You do not have access to this resource.</p></body></html>
